package com.baidu.carlife.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class CarlifeTouchEventProto {

    public interface CarlifeTouchEventOrBuilder
            extends MessageLiteOrBuilder {
        boolean hasType();
        int getType();

        boolean hasCode();
        int getCode();

        boolean hasValue();
        int getValue();
    }

    private CarlifeTouchEventProto() {}
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class CarlifeTouchEvent extends
            GeneratedMessageLite<CarlifeTouchEvent, CarlifeTouchEvent.Builder> implements
            CarlifeTouchEventOrBuilder {
        private CarlifeTouchEvent() {
        }
        private int bitField0_;
        public static final int TYPE_FIELD_NUMBER = 1;
        private int type_;

        @Override
        public boolean hasType() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        @Override
        public int getType() {
            return type_;
        }

        private void setType(int value) {
            bitField0_ |= 0x00000001;
            type_ = value;
        }
        private void clearType() {
            bitField0_ = (bitField0_ & ~0x00000001);
            type_ = 0;
        }

        public static final int CODE_FIELD_NUMBER = 2;
        private int code_;

        @Override
        public boolean hasCode() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        @Override
        public int getCode() {
            return code_;
        }

        private void setCode(int value) {
            bitField0_ |= 0x00000002;
            code_ = value;
        }

        private void clearCode() {
            bitField0_ = (bitField0_ & ~0x00000002);
            code_ = 0;
        }

        public static final int VALUE_FIELD_NUMBER = 3;
        private int value_;

        @Override
        public boolean hasValue() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        @Override
        public int getValue() {
            return value_;
        }

        private void setValue(int value) {
            bitField0_ |= 0x00000004;
            this.value_ = value;
        }

        private void clearValue() {
            bitField0_ = (bitField0_ & ~0x00000004);
            this.value_ = 0;
        }
        public static CarlifeTouchEvent parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static CarlifeTouchEvent parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static CarlifeTouchEvent parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static CarlifeTouchEvent parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static CarlifeTouchEvent parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static CarlifeTouchEvent parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static CarlifeTouchEvent parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }
        public static CarlifeTouchEvent parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static CarlifeTouchEvent parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static CarlifeTouchEvent parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static CarlifeTouchEvent parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }
        public static CarlifeTouchEvent parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }
        public static Builder newBuilder(CarlifeTouchEvent prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<CarlifeTouchEvent, Builder> implements
                CarlifeTouchEventOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            @Override
            public boolean hasType() {
                return instance.hasType();
            }

            @Override
            public int getType() {
                return instance.getType();
            }

            public Builder setType(int value) {
                copyOnWrite();
                instance.setType(value);
                return this;
            }

            public Builder clearType() {
                copyOnWrite();
                instance.clearType();
                return this;
            }

            @Override
            public boolean hasCode() {
                return instance.hasCode();
            }

            @Override
            public int getCode() {
                return instance.getCode();
            }

            public Builder setCode(int value) {
                copyOnWrite();
                instance.setCode(value);
                return this;
            }

            public Builder clearCode() {
                copyOnWrite();
                instance.clearCode();
                return this;
            }


            @Override
            public boolean hasValue() {
                return instance.hasValue();
            }

            @Override
            public int getValue() {
                return instance.getValue();
            }

            public Builder setValue(int value) {
                copyOnWrite();
                instance.setValue(value);
                return this;
            }

            public Builder clearValue() {
                copyOnWrite();
                instance.clearValue();
                return this;
            }
        }
        @SuppressWarnings("unchecked")
        @Override
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new CarlifeTouchEvent();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "bitField0_",
                            "type_",
                            "code_",
                            "value_",
                    };
                    String info =
                            "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0003\u0001\u1504"
                                            + "\u0000\u0002\u1504\u0001\u0003\u1504\u0002";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<CarlifeTouchEvent> parser = PARSER;
                    if (parser == null) {
                        synchronized (CarlifeTouchEvent.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<CarlifeTouchEvent>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) ((arg0 == null) ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }
        private static final CarlifeTouchEvent DEFAULT_INSTANCE;
        static {
            CarlifeTouchEvent defaultInstance = new CarlifeTouchEvent();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(
                    CarlifeTouchEvent.class, defaultInstance);
        }

        public static CarlifeTouchEvent getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<CarlifeTouchEvent> PARSER;
        public static com.google.protobuf.Parser<CarlifeTouchEvent> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private byte memoizedIsInitialized = 2;
    }
}
