package com.baidu.carlife.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class CarlifeAuthenRequestProto {
    private CarlifeAuthenRequestProto() {
    }

    public interface CarlifeAuthenRequestOrBuilder extends
            MessageLiteOrBuilder {

        boolean hasRandomValue();

        String getRandomValue();

        ByteString
        getRandomValueBytes();
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static final class CarlifeAuthenRequest extends
            GeneratedMessageLite<
                    CarlifeAuthenRequest, CarlifeAuthenRequest.Builder> implements
            // @@protoc_insertion_point(message_implements:com.baidu.carlife.protobuf.CarlifeAuthenRequestProto.CarlifeAuthenRequest)
            CarlifeAuthenRequestOrBuilder {
        private CarlifeAuthenRequest() {
        }

        private int bitField0_;
        public static final int RANDOMVALUE_FIELD_NUMBER = 1;
        private String randomValue_ = "";

        @Override
        public boolean hasRandomValue() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        @Override
        public String getRandomValue() {
            return randomValue_;
        }

        @Override
        public ByteString
        getRandomValueBytes() {
            return ByteString.copyFromUtf8(randomValue_);
        }

        private void setRandomValue(
                String value) {
            value.getClass();
            bitField0_ |= 0x00000001;
            randomValue_ = value;
        }

        private void clearRandomValue() {
            bitField0_ = (bitField0_ & ~0x00000001);
            randomValue_ = getDefaultInstance().getRandomValue();
        }

        private void setRandomValueBytes(
                ByteString value) {

            randomValue_ = value.toStringUtf8();
            bitField0_ |= 0x00000001;
        }

        public static CarlifeAuthenRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CarlifeAuthenRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static CarlifeAuthenRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CarlifeAuthenRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static CarlifeAuthenRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CarlifeAuthenRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static CarlifeAuthenRequest parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CarlifeAuthenRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static CarlifeAuthenRequest parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static CarlifeAuthenRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static CarlifeAuthenRequest parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CarlifeAuthenRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static CarlifeAuthenRequest.Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static CarlifeAuthenRequest.Builder newBuilder(CarlifeAuthenRequest prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        CarlifeAuthenRequest, CarlifeAuthenRequest.Builder> implements
                // @@protoc_insertion_point(builder_implements:com.baidu.carlife.protobuf.CarlifeAuthenRequestProto.CarlifeAuthenRequest)
                CarlifeAuthenRequestOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            @Override
            public boolean hasRandomValue() {
                return instance.hasRandomValue();
            }

            @Override
            public String getRandomValue() {
                return instance.getRandomValue();
            }

            @Override
            public ByteString
            getRandomValueBytes() {
                return instance.getRandomValueBytes();
            }

            public CarlifeAuthenRequest.Builder setRandomValue(
                    String value) {
                copyOnWrite();
                instance.setRandomValue(value);
                return this;
            }

            public CarlifeAuthenRequest.Builder clearRandomValue() {
                copyOnWrite();
                instance.clearRandomValue();
                return this;
            }

            public CarlifeAuthenRequest.Builder setRandomValueBytes(
                    ByteString value) {
                copyOnWrite();
                instance.setRandomValueBytes(value);
                return this;
            }

            // @@protoc_insertion_point(builder_scope:com.baidu.carlife.protobuf.CarlifeAuthenRequestProto.CarlifeAuthenRequest)
        }

        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new CarlifeAuthenRequest();
                }
                case NEW_BUILDER: {
                    return new CarlifeAuthenRequest.Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "bitField0_",
                            "randomValue_",
                    };
                    String info =
                            "\u0001\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0001\u0001\u1508\u0000";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    Parser<CarlifeAuthenRequest> parser = PARSER;
                    if (parser == null) {
                        synchronized (CarlifeAuthenRequest.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<CarlifeAuthenRequest>
                                                (DEFAULT_INSTANCE);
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
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        // @@protoc_insertion_point(class_scope:com.baidu.carlife.protobuf.CarlifeAuthenRequestProto.CarlifeAuthenRequest)
        private static final CarlifeAuthenRequest DEFAULT_INSTANCE;

        static {
            CarlifeAuthenRequest defaultInstance = new CarlifeAuthenRequest();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(
                    CarlifeAuthenRequest.class, defaultInstance);
        }

        public static CarlifeAuthenRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile Parser<CarlifeAuthenRequest> PARSER;
        private byte memoizedIsInitialized = 2;

        public static Parser<CarlifeAuthenRequest> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }


}
