package com.elnodor.car;

/**
 * Заглушка устаревшего диагностического AA probe: оставлена для совместимости
 * старых вызовов и сразу сообщает, что probe отключён.
 */
public final class AndroidAutoHostProbe {
    public interface Listener {
        void onResult(boolean ok, String message);
    }

    private AndroidAutoHostProbe() {}

    /**
     * Always reports failure synchronously on the calling thread. A null listener makes this a
     * no-op.
     */
    public static void startSession(Listener listener) {
        if (listener != null) {
            listener.onResult(false, "Legacy AA diagnostic probe disabled");
        }
    }

    public static void stopSession() {
        // Ничего не делаем: legacy probe не использует ресурсы.
    }
}
