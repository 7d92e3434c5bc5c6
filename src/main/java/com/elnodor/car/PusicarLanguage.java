/*
 * Supplies the app's user-facing text in three languages and remembers which language the user
 * picked. The choice is stored in a private shared-preferences file as one of three short codes.
 * get and set both turn anything unrecognized into the Ukrainian code, so the rest of the class
 * only ever sees those three values. Lookups go through t, which picks the table for the language,
 * falls back to the Ukrainian table and finally to the key itself; fmt adds String.format on top
 * of t. index, codeForIndex and languageNames translate between codes and positions in a
 * three-item picker, always in the order Ukrainian, English, Russian.
 */
package com.elnodor.car;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only holder. The three tables are built once when the class is initialized and are
 * afterwards only read through t, so there is no per-call setup and no instance state.
 */
final class PusicarLanguage {
    /**
     * Code for Ukrainian, which is also the default. get returns it for a null context, an empty
     * store or any stored value other than EN or RU, and its table is the fallback for keys
     * missing from the other two.
     */
    static final String UK = "uk";
    /**
     * Code for English, stored as is in preferences; index and codeForIndex map it to picker
     * position 1.
     */
    static final String EN = "en";
    /**
     * Code for Russian, stored as is in preferences; index and codeForIndex map it to picker
     * position 2.
     */
    static final String RU = "ru";
    /**
     * Name of the shared-preferences file that get and set both open in private mode. Changing it
     * hides previously saved choices, so every user would drop back to Ukrainian.
     */
    private static final String PREFS = "pusicar_language";
    /**
     * Preference key holding the language code; get and set must use the same key for a saved
     * choice to be read back.
     */
    private static final String KEY = "language";

    /**
     * Ukrainian table, written as alternating key and value arguments to map. It is the
     * last-resort table in t, so a key added only here still appears, in Ukrainian, when another
     * language is active. Values with placeholders, such as trial_left with %d:%02d or
     * carlife_area with two %s, must keep the same count and order in every table, because fmt
     * passes the same arguments whatever language is active.
     */
    private static final Map<String, String> UK_STRINGS = map(
        "version", "Версія", "product_subtitle", "Міст Android Auto ↔ CarLife",
        "reconnect_button", "ПЕРЕПІДКЛЮЧИТИ", "features", "USB-проєкція  •  Відео  •  Дотики  •  Звук",
        "license_required", "Активація повної версії", "license_hint", "Надішліть продавцю Device ID та вставте отриману ліцензію нижче.",
        "copy_device", "КОПІЮВАТИ DEVICE ID", "license_code_hint", "Код ліцензії", "activate", "АКТИВУВАТИ",
        "activate_full", "АКТИВУВАТИ ПОВНУ ВЕРСІЮ", "email_hint", "Email для ліцензії", "online_register", "Отримати ліцензію на email",
        "online_status_default", "Ліцензія видається після підтвердження оплати", "check_updates", "Перевірити оновлення", "trial_ready", "Демо: 30:00 після запуску проєкції", "trial_left", "Демо • залишилось %d:%02d",
        "permission_required", "Потрібен дозвіл", "usb_permission", "Дозвольте Пусікар доступ до USB.", "reconnecting", "Перепідключення", "car_disconnected", "З'єднання з автомобілем перервано.",
        "apply_settings", "Застосовуємо налаштування. Перепідключення…", "display_settings", "Налаштування Пусікар", "screen_info", "Екран: %s\nНалаштування застосовуються після перепідключення USB. Роздільну здатність CarLife визначає автомобіль.",
        "aa_resolution", "Роздільна здатність Android Auto", "ui_size", "Розмір інтерфейсу (незалежно від роздільної здатності)", "bitrate", "Бітрейт передачі в CarLife", "save", "Зберегти", "cancel", "Скасувати",
        "saved_reconnect", "Збережено. Перепідключіть USB", "camera_front_hint", "Передня камера: адреса RTSP / HTTP(S)", "camera_360_hint", "Камера 360: адреса готового відеопотоку", "camera_bad_url", "Потрібна адреса rtsp://, http:// або https:// з іменем сервера", "language", "Мова", "auto_profile", "Авто — сумісний режим за екраном",
        "experimental", "експериментальний", "compact", "Компактний", "standard", "Стандартний", "large", "Великий", "very_large", "Дуже великий",
        "economy", "економний", "high_quality", "висока чіткість", "maximum_test", "максимальний (тест)", "quality_hint", "Для перевірки чіткості виберіть 1920×1080 і 12 Мбіт/с. Якщо немає зображення — поверніть 1280×720. При затримках зменште бітрейт.",
        "device_copied", "Device ID скопійовано", "checking", "Перевірка…", "checking_license", "Перевірка ліцензії та пробного періоду…", "trial_init_error", "Не вдалося ініціалізувати пробний режим",
        "restart_app", "Перезапустіть застосунок.", "checking_trial", "Перевірка демо на сервері…", "checking_trial_detail", "Перевіряємо пробний період…", "youtube_audio_android10",
        "Передача звуку YouTube в автомобіль потребує Android 10 або новішого", "youtube_audio_request_failed", "Не вдалося запросити передачу звуку YouTube", "youtube_keyboard", "YouTube · клавіатура", "youtube_account",
        "YouTube · Google акаунт", "youtube_next", "YouTube · Enter / Далі", "connect_first", "Спочатку підключіть Пусікар до автомобіля", "youtube_input_hint",
        "Текст для активного поля YouTube", "youtube_input_title", "YouTube · введення з телефона", "youtube_input_message", "На екрані автомобіля торкніться поля пошуку, email або пароля. Потім введіть текст тут.", "close", "Закрити", "paste", "Вставити", "paste_next", "Вставити + Далі",
        "choose_google", "Виберіть Google акаунт для YouTube", "google_failed", "Не вдалося відкрити список Google акаунтів", "taxi_capture", "Taxi · дозволити захоплення екрана", "taxi_touch", "Taxi · дозволити дотики Uklon",
        "taxi_return", "Taxi · автоповернення після дзвінка", "taxi_stop", "Taxi · зупинити захоплення", "allow", "Дозволити", "youtube_audio_denied", "Передачу звуку YouTube не дозволено", "screen_capture_denied",
        "Захоплення екрана не дозволено", "youtube_audio_active", "Звук YouTube передаватиметься в автомобіль", "trial_internet", "Для деморежиму потрібен інтернет", "ready", "Готово", "connect_usb",
        "Підключіть телефон до USB автомобіля.", "trial_expired", "Пробний період завершено", "projection_active", "Проєкція активна", "projection_connected", "Відео, дотики та звук підключені. Екран: %s",
        "output_error", "Помилка виводу", "display_params", "Параметри екрана", "connected", "Підключено", "starting_projection", "Запускаємо проєкцію…", "connection_failed", "Помилка підключення",
        "reconnect_usb", "Перепідключіть USB-кабель.", "tv_connecting", "Підключення…", "ukrainian_tv", "УКРАЇНСЬКЕ ТБ", "steering_hint", "◀ ▶ на кермі · перемикання каналів",
        "channel_prev", "‹ Канал", "sound", "🔊 Звук", "muted", "🔇 Без звуку", "hide_channels", "Сховати канали", "show_channels", "Показати канали",
        "channel_next", "Канал ›", "now", "Зараз: ", "buffering", "Буферизація…", "waiting_frame", "Очікування відеокадру…", "broadcast_ended", "Ефір завершено\nВиберіть інший канал",
        "channel_open_failed", "Канал не вдалося відкрити", "try_other_channel", "Спробуйте інший канал", "channel_unsupported", "Канал не підтримується", "no_picture", "Немає зображення або довга буферизація\nСпробуйте інший канал",
        "settings_title", "Налаштування Пусікар", "carlife_area", "Область CarLife: %s×%s · отримана від магнітоли\nНатискайте параметри для вибору.", "stream", "Потік",
        "return_aa", "Повернутися в Android Auto", "youtube_only", "У Пусікар доступний лише YouTube", "back", "Назад", "exit", "Вийти",
        "fullscreen", "Повний", "front_camera", "Передня камера", "camera_360", "Камера 360", "camera_set_phone", "Вкажіть адресу відеопотоку в налаштуваннях Пусікар на телефоні.",
        "camera_connecting", "Підключення камери…", "camera_unavailable", "Камера недоступна\nПеревірте адресу, Wi-Fi і формат відеопотоку.", "camera_no_image", "Немає зображення з камери\nПеревірте підключення та адресу потоку.",
        "taxi_exit", "Вийти з таксі", "phone_left", "Телефон ←", "phone_right", "Телефон →", "email_invalid", "Введіть email", "online_activation",
        "Онлайн-активація", "online_activation_message", "На activation.example буде надіслано email і код цього телефона для зіставлення з оплатою. Продовжити?", "send", "Надіслати",
        "wait_check", "Дочекайтеся поточної перевірки", "license_revoked_demo", "Ліцензію відкликано. Застосунок переведено в деморежим.", "license_received", "Ліцензію отримано та перевірено",
        "license_revoked", "Ліцензію відкликано. Доступний деморежим.", "payment_pending", "Очікується підтвердження оплати. Заявка: %s", "server_unavailable", "Сервер активації тимчасово недоступний. Повторимо перевірку; офлайн-ліцензію збережено.",
        "no_updates", "Оновлення ще не опубліковані", "up_to_date", "Встановлено актуальну версію", "update_available", "Доступне оновлення %s",
        "update_title", "Оновити Пусікар", "update_message", "Встановлюйте оновлення на стоянці після відключення USB від автомобіля.", "later", "Пізніше",
        "download", "Завантажити", "downloading", "Завантаження та перевірка оновлення…", "allow_updates", "Дозвольте встановлення оновлень для Пусікар, потім повторіть завантаження",
        "installer_failed", "Android не відкрив інсталятор оновлення", "update_failed", "Оновлення не встановлено: не вдалося завантажити або перевірити APK", "app_signature_changed",
        "Підпис застосунку змінено", "license_wrong_format", "Невірний формат ліцензії", "license_signature_invalid", "Підпис ліцензії недійсний", "license_wrong_product",
        "Ліцензія призначена для іншого продукту", "license_wrong_device", "Ліцензію видано для іншого пристрою", "license_expired", "Термін ліцензії минув", "license_check_failed",
        "Не вдалося перевірити ліцензію", "license_enter", "Введіть код ліцензії", "license_activated", "Ліцензію активовано", "trial_last_expired",
        "Остання перевірка: демо завершено", "trial_last_saved", "Останній серверний термін збережено; для нового запуску потрібна перевірка сервера", "trial_server_required",
        "Для деморежиму потрібне підключення до сервера", "trial_service_stopped", "Сервіс демо зупинено", "trial_busy", "Перевірка демо вже виконується",
        "trial_server_down", "Сервер демо недоступний", "trial_check_failed", "Не вдалося перевірити демо на сервері",
        "app_signature_changed", "Підпис застосунку змінено: це неофіційна збірка"
    );

    /**
     * English table in the same key, value layout. t answers a key left out here from the
     * Ukrainian table rather than showing the raw key. A value added here needs its key right
     * before it; otherwise every later pair shifts by one and keys turn into values.
     */
    private static final Map<String, String> EN_STRINGS = map(
        "version", "Version", "product_subtitle", "Android Auto ↔ CarLife bridge",
        "reconnect_button", "RECONNECT", "features", "USB projection  •  Video  •  Touch  •  Audio",
        "license_required", "Activate full version", "license_hint", "Send the Device ID to the seller and paste the received license below.",
        "copy_device", "COPY DEVICE ID", "license_code_hint", "License code", "activate", "ACTIVATE", "activate_full",
        "ACTIVATE FULL VERSION", "email_hint", "License email", "online_register", "Get license by email",
        "online_status_default", "License is issued after payment confirmation", "check_updates", "Check for updates",
        "trial_ready", "Demo: 30:00 after projection starts",
        "trial_left", "Demo • %d:%02d left", "permission_required", "Permission required", "usb_permission",
        "Allow PussyCar to access USB.", "reconnecting", "Reconnecting", "car_disconnected",
        "Vehicle connection interrupted.", "apply_settings", "Applying settings. Reconnecting…", "display_settings",
        "PussyCar settings",
        "screen_info", "Screen: %s\nSettings apply after USB reconnect. CarLife resolution is determined by the vehicle.",
        "aa_resolution", "Android Auto resolution", "ui_size", "Interface size (independent of resolution)",
        "bitrate", "CarLife bitrate", "save", "Save", "cancel", "Cancel", "saved_reconnect", "Saved. Reconnect USB",
        "camera_front_hint", "Front camera: RTSP / HTTP(S) URL", "camera_360_hint", "360 camera: ready video stream URL",
        "camera_bad_url", "Use an rtsp://, http:// or https:// address with a server name", "language", "Language",
        "auto_profile", "Auto — compatible screen mode",
        "experimental", "experimental", "compact", "Compact", "standard", "Standard", "large", "Large", "very_large",
        "Very large", "economy", "economy", "high_quality", "high quality", "maximum_test",
        "maximum (test)",
        "quality_hint", "For clarity test 1920×1080 at 12 Mbps. If there is no image, return to 1280×720. Reduce bitrate if there is lag.",
        "device_copied", "Device ID copied", "checking", "Checking…", "checking_license", "Checking license and trial…",
        "trial_init_error", "Unable to initialize trial mode", "restart_app", "Restart the app.", "checking_trial",
        "Checking demo on server…",
        "checking_trial_detail", "Checking trial period…", "youtube_audio_android10",
        "YouTube audio to the car requires Android 10 or newer",
        "youtube_audio_request_failed", "Unable to request YouTube audio capture", "youtube_keyboard",
        "YouTube · keyboard",
        "youtube_account", "YouTube · Google account", "youtube_next", "YouTube · Enter / Next", "connect_first",
        "Connect PussyCar to the car first",
        "youtube_input_hint", "Text for the active YouTube field", "youtube_input_title", "YouTube · phone input",
        "youtube_input_message", "Tap the search, email or password field on the car screen, then enter text here.", "close", "Close",
        "paste", "Paste", "paste_next", "Paste + Next", "choose_google", "Choose a Google account for YouTube",
        "google_failed", "Unable to open Google account list", "taxi_capture", "Taxi · allow screen capture",
        "taxi_touch", "Taxi · allow Uklon touches",
        "taxi_return", "Taxi · auto-return after call", "taxi_stop", "Taxi · stop capture", "allow", "Allow",
        "youtube_audio_denied", "YouTube audio capture was not allowed",
        "screen_capture_denied", "Screen capture was not allowed", "youtube_audio_active",
        "YouTube audio will be sent to the car",
        "trial_internet", "Internet is required for demo mode", "ready", "Ready", "connect_usb",
        "Connect the phone to the vehicle USB port.",
        "trial_expired", "Trial period ended", "projection_active", "Projection active", "projection_connected",
        "Video, touch and audio connected. Screen: %s", "output_error", "Output error", "display_params",
        "Display parameters",
        "connected", "Connected", "starting_projection", "Starting projection…", "connection_failed",
        "Connection failed",
        "reconnect_usb", "Reconnect the USB cable.", "tv_connecting", "Connecting…", "ukrainian_tv", "UKRAINIAN TV",
        "steering_hint", "◀ ▶ on steering wheel · change channels", "channel_prev", "‹ Channel", "sound", "🔊 Sound",
        "muted",
        "🔇 Muted", "hide_channels", "Hide channels", "show_channels", "Show channels", "channel_next", "Channel ›",
        "now", "Now: ", "buffering", "Buffering…", "waiting_frame", "Waiting for video frame…",
        "broadcast_ended", "Broadcast ended\nChoose another channel", "channel_open_failed", "Could not open channel",
        "try_other_channel", "Try another channel", "channel_unsupported", "Channel is not supported",
        "no_picture", "No picture or long buffering\nTry another channel", "settings_title", "PussyCar settings",
        "carlife_area",
        "CarLife area: %s×%s · received from head unit\nTap parameters to change them.", "stream", "Stream",
        "return_aa", "Return to Android Auto", "youtube_only", "Only YouTube is available in PussyCar", "back", "Back",
        "exit", "Exit", "fullscreen", "Full", "front_camera", "Front camera", "camera_360", "360 camera",
        "camera_set_phone", "Set the video stream URL in PussyCar settings on the phone.",
        "camera_connecting", "Connecting camera…", "camera_unavailable", "Camera unavailable\nCheck URL, Wi-Fi and stream format.",
        "camera_no_image", "No camera image\nCheck connection and stream URL.", "taxi_exit", "Exit taxi", "phone_left",
        "Phone ←", "phone_right", "Phone →", "email_invalid", "Enter email", "online_activation",
        "Online activation", "online_activation_message", "Your email and this phone code will be sent to activation.example to match the payment. Continue?", "send",
        "Send", "wait_check", "Wait for the current check", "license_revoked_demo", "License revoked. The app switched to demo mode.",
        "license_received", "License received and verified", "license_revoked", "License revoked. Demo mode is available.",
        "payment_pending", "Waiting for payment confirmation. Request: %s", "server_unavailable", "Activation server is temporarily unavailable. We will retry; the offline license is preserved.",
        "no_updates", "No updates published yet",
        "up_to_date", "The latest version is installed", "update_available", "Update %s available", "update_title",
        "Update PussyCar",
        "update_message", "Install updates while parked after disconnecting USB from the vehicle.", "later", "Later",
        "download", "Download", "downloading", "Downloading and verifying update…", "allow_updates",
        "Allow PussyCar to install updates, then retry the download",
        "installer_failed", "Android could not open the update installer", "update_failed",
        "Update not installed: APK download or verification failed", "app_signature_changed",
        "Application signature has changed",
        "license_wrong_format", "Invalid license format", "license_signature_invalid", "License signature is invalid",
        "license_wrong_product", "License is for another product", "license_wrong_device", "License was issued for another device",
        "license_expired", "License has expired", "license_check_failed", "Unable to verify license", "license_enter", "Enter license code",
        "license_activated", "License activated", "trial_last_expired", "Last check: demo ended",
        "trial_last_saved", "Last server expiration saved; a server check is required for a new launch", "trial_server_required", "Demo mode requires a server connection",
        "trial_service_stopped", "Demo service stopped", "trial_busy", "Demo check is already running",
        "trial_server_down", "Demo server unavailable", "trial_check_failed", "Unable to check demo on server",
        "app_signature_changed", "App signature changed: this is not an official build"
    );

    /**
     * Russian table in the same alternating layout. Keys are compared exactly, so a misspelled key
     * here raises no error at build or run time; lookups for the intended key simply fall through
     * to the Ukrainian value.
     */
    private static final Map<String, String> RU_STRINGS = map(
        "version", "Версия", "product_subtitle", "Мост Android Auto ↔ CarLife", "reconnect_button", "ПЕРЕПОДКЛЮЧИТЬ",
        "features", "USB-проекция  •  Видео  •  Касания  •  Звук", "license_required", "Активация полной версии",
        "license_hint", "Отправьте продавцу Device ID и вставьте полученную лицензию ниже.", "copy_device", "КОПИРОВАТЬ DEVICE ID",
        "license_code_hint", "Код лицензии", "activate", "АКТИВИРОВАТЬ", "activate_full", "АКТИВИРОВАТЬ ПОЛНУЮ ВЕРСИЮ",
        "email_hint", "Email для лицензии", "online_register", "Получить лицензию по email", "online_status_default", "Лицензия выдаётся после подтверждения оплаты", "check_updates",
        "Проверить обновления", "trial_ready", "Демо: 30:00 после запуска проекции", "trial_left", "Демо • осталось %d:%02d", "permission_required",
        "Требуется разрешение", "usb_permission", "Разрешите Пусикар доступ к USB.", "reconnecting", "Переподключение", "car_disconnected",
        "Соединение с автомобилем прервано.", "apply_settings", "Применяем настройки. Переподключение…", "display_settings", "Настройки Пусикар",
        "screen_info", "Экран: %s\nНастройки применяются после переподключения USB. Разрешение CarLife определяет машина.",
        "aa_resolution", "Разрешение Android Auto", "ui_size", "Размер интерфейса (независимо от разрешения)", "bitrate", "Битрейт передачи в CarLife", "save", "Сохранить",
        "cancel", "Отмена", "saved_reconnect", "Сохранено. Переподключите USB", "camera_front_hint", "Передняя камера: адрес RTSP / HTTP(S)",
        "camera_360_hint", "Камера 360: адрес готового видеопотока", "camera_bad_url", "Нужен адрес rtsp://, http:// или https:// с именем сервера", "language", "Язык",
        "auto_profile", "Авто — совместимый режим по экрану", "experimental", "экспериментальный", "compact", "Компактный", "standard", "Стандартный",
        "large", "Крупный", "very_large", "Очень крупный", "economy", "экономный", "high_quality", "высокая чёткость", "maximum_test",
        "максимальный (тест)", "quality_hint", "Для проверки чёткости выберите 1920×1080 и 12 Мбит/с. Если нет изображения — верните 1280×720. При задержках уменьшьте битрейт.",
        "device_copied", "Device ID скопирован", "checking", "Проверка…", "checking_license", "Проверка лицензии и пробного периода…", "trial_init_error",
        "Не удалось инициализировать пробный режим", "restart_app", "Перезапустите приложение.", "checking_trial", "Проверка демо на сервере…",
        "checking_trial_detail", "Проверяем пробный период…", "youtube_audio_android10", "Передача звука YouTube в автомобиль требует Android 10 или новее", "youtube_audio_request_failed",
        "Не удалось запросить передачу звука YouTube", "youtube_keyboard", "YouTube · клавиатура", "youtube_account", "YouTube · Google аккаунт",
        "youtube_next", "YouTube · Enter / Далее", "connect_first", "Сначала подключите Пусикар к автомобилю", "youtube_input_hint",
        "Текст для активного поля YouTube", "youtube_input_title", "YouTube · ввод с телефона", "youtube_input_message", "На экране автомобиля коснитесь поля поиска, email или пароля. Затем введите текст здесь.", "close",
        "Закрыть", "paste", "Вставить", "paste_next", "Вставить + Далее", "choose_google", "Выберите Google аккаунт для YouTube",
        "google_failed", "Не удалось открыть список Google аккаунтов", "taxi_capture", "Taxi · разрешить захват экрана", "taxi_touch", "Taxi · разрешить касания Uklon",
        "taxi_return", "Taxi · автовозврат после звонка", "taxi_stop", "Taxi · остановить захват", "allow", "Разрешить", "youtube_audio_denied",
        "Передача звука YouTube не разрешена", "screen_capture_denied", "Захват экрана не разрешён", "youtube_audio_active", "Звук YouTube будет передаваться в автомобиль",
        "trial_internet", "Для деморежима нужен интернет", "ready", "Ready", "connect_usb", "Подключите телефон к USB автомобиля.",
        "trial_expired", "Пробный период завершён", "projection_active", "Projection active", "projection_connected", "Видео, тач и звук подключены. Экран: %s",
        "output_error", "Ошибка вывода", "display_params", "Параметры экрана", "connected", "Connected", "starting_projection", "Запускаем проекцию…",
        "connection_failed", "Connection failed", "reconnect_usb", "Переподключите USB-кабель.", "tv_connecting", "Подключение…", "ukrainian_tv", "УКРАЇНСЬКЕ ТБ",
        "steering_hint", "◀ ▶ на руле · переключение каналов", "channel_prev", "‹ Канал", "sound", "🔊 Звук", "muted", "🔇 Без звука",
        "hide_channels", "Скрыть каналы", "show_channels", "Показать каналы", "channel_next", "Канал ›", "now", "Сейчас: ", "buffering", "Буферизация…",
        "waiting_frame", "Ожидание видеокадра…", "broadcast_ended", "Эфир завершён\nВыберите другой канал", "channel_open_failed", "Канал не удалось открыть",
        "try_other_channel", "Попробуйте другой канал", "channel_unsupported", "Канал не поддерживается", "no_picture",
        "Нет изображения или долгая буферизация\nПопробуйте другой канал", "settings_title", "Настройки Пусикар", "carlife_area",
        "Область CarLife: %s×%s · получена от магнитолы\nНажимайте параметры для выбора.", "stream", "Поток", "return_aa",
        "Вернуться в Android Auto", "youtube_only", "В Пусикар доступен только YouTube", "back", "Назад", "exit", "Выйти",
        "fullscreen", "Полный", "front_camera", "Передняя камера", "camera_360", "Камера 360", "camera_set_phone",
        "Укажите адрес видеопотока в настройках Пусикар на телефоне.", "camera_connecting", "Подключение камеры…", "camera_unavailable",
        "Камера недоступна\nПроверьте адрес, Wi-Fi и формат видеопотока.", "camera_no_image", "Нет изображения с камеры\nПроверьте подключение и адрес потока.", "taxi_exit", "Выйти из такси",
        "phone_left", "Телефон ←", "phone_right", "Телефон →", "email_invalid", "Введите email", "online_activation",
        "Онлайн-активация", "online_activation_message", "На activation.example будут отправлены email и код этого телефона для сопоставления с оплатой. Продолжить?", "send",
        "Отправить", "wait_check", "Дождитесь текущей проверки", "license_revoked_demo", "Лицензия отозвана. Приложение переведено в деморежим.", "license_received",
        "Лицензия получена и проверена", "license_revoked", "Лицензия отозвана. Доступен деморежим.", "payment_pending", "Ожидается подтверждение оплаты. Заявка: %s", "server_unavailable",
        "Сервер активации пока недоступен. Повторим проверку; офлайн-лицензия сохранена.", "no_updates", "Обновления пока не опубликованы",
        "up_to_date", "Установлена актуальная версия", "update_available", "Доступно обновление %s", "update_title", "Обновить Пусикар",
        "update_message", "Устанавливайте обновление на стоянке после отключения USB от автомобиля.", "later", "Позже", "download", "Скачать",
        "downloading", "Загрузка и проверка обновления…", "allow_updates", "Разрешите установку обновлений для Пусикар, затем повторите загрузку", "installer_failed",
        "Android не открыл установщик обновления", "update_failed", "Обновление не установлено: не удалось загрузить или проверить APK", "app_signature_changed",
        "Подпись приложения изменена", "license_wrong_format", "Неверный формат лицензии", "license_signature_invalid", "Подпись лицензии недействительна",
        "license_wrong_product", "Лицензия предназначена для другого продукта", "license_wrong_device", "Лицензия выдана для другого устройства", "license_expired",
        "Срок лицензии истёк", "license_check_failed", "Не удалось проверить лицензию", "license_enter", "Введите код лицензии",
        "license_activated", "Лицензия активирована", "trial_last_expired", "Последняя проверка: демо завершено", "trial_last_saved",
        "Последний серверный срок сохранён; для нового запуска требуется проверка сервера", "trial_server_required", "Для деморежима требуется подключение к серверу",
        "trial_service_stopped", "Сервис демо остановлен", "trial_busy", "Проверка демо уже выполняется", "trial_server_down",
        "Сервер демо недоступен", "trial_check_failed", "Не удалось проверить демо на сервере",
        "app_signature_changed", "Подпись приложения изменена: это неофициальная сборка"
    );

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private PusicarLanguage() {}

    /**
     * Reads the saved language code. The result is always one of UK, EN or RU, so index and t can
     * compare it against those constants without further checks.
     */
    static String get(Context context) {
        // Without a context no preferences can be opened, so the default language is returned
        // instead of failing.
        if (context == null) return UK;
        // A missing entry yields UK as the default value. This read goes through
        // getSharedPreferences on every call, and t(Context, String) calls it for each string it
        // looks up.
        String language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, UK);
        // Only the two non-default codes pass through unchanged; any other stored value, for
        // example "de", comes back as "uk".
        return EN.equals(language) || RU.equals(language) ? language : UK;
    }

    /**
     * Saves the chosen code. The usual flow is picker position, then codeForIndex, then set;
     * afterwards get, and with it every t(Context, ...) call, returns the new language.
     */
    static void set(Context context, String language) {
        // With a null context nothing can be stored, so the call does nothing and the previous
        // choice stays in place.
        if (context == null) return;
        // Uses the same check as get, so a null or unknown argument is saved as UK rather than as
        // is; for example, set(ctx, "fr") stores "uk".
        String value = EN.equals(language) || RU.equals(language) ? language : UK;
        // apply() updates the in-memory preferences at once and writes to disk in the background
        // without returning a result, so a failed disk write is not reported to the caller.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, value).apply();
    }

    /**
     * Returns the saved language's position in the picker, matching the order of languageNames: 0
     * Ukrainian, 1 English, 2 Russian.
     */
    static int index(Context context) {
        // Goes through get, so a null context or an unrecognized stored value lands on position 0.
        String language = get(context);
        // get has already normalized the code, so the last branch can only be UK and the result is
        // always 0, 1 or 2.
        return EN.equals(language) ? 1 : RU.equals(language) ? 2 : 0;
    }

    /**
     * Inverse of index for a picker selection. Any value other than 1 or 2, including -1 for no
     * selection or 3 past the end of the list, maps to UK; for example, codeForIndex(2) is "ru"
     * and codeForIndex(7) is "uk".
     */
    static String codeForIndex(int index) {
        // Checks 1, then 2; every other integer falls through to UK.
        return index == 1 ? EN : index == 2 ? RU : UK;
    }

    /**
     * Display labels for the picker, each written in its own language so users can find theirs
     * whatever language is active. Their order must stay in line with index and codeForIndex;
     * reordering them here alone would save the wrong code for a selection.
     */
    static String[] languageNames() {
        // A new array is built on each call, so a caller may change it without affecting later
        // calls.
        return new String[] { "Українська", "English", "Русский" };
    }

    /**
     * Convenience overload that first reads the language from preferences, so the result follows
     * whatever set last stored.
     */
    static String t(Context context, String key) { return t(get(context), key); }

    /**
     * Looks up one string with a two-step fallback. For example, t("en", "save") gives "Save", and
     * a key present only in the Ukrainian table gives the Ukrainian text. t("en", "no_such_key")
     * gives "no_such_key", so a missing entry shows on screen as its key rather than as null or an
     * exception.
     */
    static String t(String language, String key) {
        // Codes are compared exactly, so any language other than "ru" or "en", null included,
        // selects the Ukrainian table. equals is called on the constants, so a null language does
        // not throw.
        Map<String, String> values = RU.equals(language) ? RU_STRINGS : EN.equals(language) ? EN_STRINGS : UK_STRINGS;
        // HashMap.get returns null when the key is absent, and the next line treats that as not
        // found.
        String value = values.get(key);
        // Most lookups end here, when the selected table has the key.
        if (value != null) return value;
        // Second try in the Ukrainian table. When the language is already Ukrainian, this repeats
        // the same lookup and again yields null.
        value = UK_STRINGS.get(key);
        // The final fallback returns the key itself, so a null key comes back as null.
        return value != null ? value : key;
    }

    /**
     * Builds a lookup table from a flat list read as key, value, key, value. An odd-length list
     * drops its trailing key, because the loop needs both i and i + 1 in range. A repeated key
     * keeps the value of its last occurrence, because put replaces the earlier entry. For example,
     * map("a", "1", "b") gives {a=1}, and map("a", "1", "a", "2") gives {a=2}.
     */
    private static Map<String, String> map(String... pairs) {
        // Builds a fresh map on each call, so each of the three tables gets its own instance when
        // the class is initialized.
        HashMap<String, String> result = new HashMap<String, String>();
        // Stepping by two keeps keys on even positions and values on odd ones, and the i + 1 <
        // pairs.length test stops before reading past the end.
        for (int i = 0; i + 1 < pairs.length; i += 2) result.put(pairs[i], pairs[i + 1]);
        // The returned HashMap is unordered and mutable, and it is only held in private fields of
        // this class.
        return result;
    }

    /**
     * Looks up the template with t(Context, key) and fills it in with String.format. The arguments
     * must match the placeholders in the active language's text. For example, fmt(ctx,
     * "trial_left", 4, 7) in English gives "Demo • 4:07 left", while too few arguments make
     * String.format throw instead of leaving the placeholder blank. A key found in no table
     * becomes its own template, which has no placeholders, so the arguments are ignored.
     */
    static String fmt(Context context, String key, Object... args) {
        // Locale.US fixes how numbers are written, with Western digits, so the padded minutes and
        // seconds of the demo timer look the same whatever the device locale is. The language of
        // the text itself is chosen separately by t.
        return String.format(Locale.US, t(context, key), args);
    }
}
