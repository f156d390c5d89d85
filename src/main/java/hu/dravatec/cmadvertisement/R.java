package hu.dravatec.cmadvertisement;

public final class R {

    public static final class attr {

        public static final int buttonSize = 0x7f030043;

        public static final int circleCrop = 0x7f030053;

        public static final int colorScheme = 0x7f030062;

        public static final int imageAspectRatio = 0x7f0300ab;

        public static final int imageAspectRatioAdjust = 0x7f0300ac;

        public static final int scopeUris = 0x7f0300ee;
    }

    public static final class color {

        public static final int common_google_signin_btn_text_dark = 0x7f05004a;
        public static final int common_google_signin_btn_text_dark_default = 0x7f05004b;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f05004c;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f05004d;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f05004e;
        public static final int common_google_signin_btn_text_light = 0x7f05004f;
        public static final int common_google_signin_btn_text_light_default = 0x7f050050;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f050051;
        public static final int common_google_signin_btn_text_light_focused = 0x7f050052;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f050053;
        public static final int common_google_signin_btn_tint = 0x7f050054;
    }

    public static final class drawable {

        public static final int common_full_open_on_phone = 0x7f0700e4;
        public static final int common_google_signin_btn_icon_dark = 0x7f0700e5;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f0700e6;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f0700e7;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0700e8;
        public static final int common_google_signin_btn_icon_disabled = 0x7f0700e9;
        public static final int common_google_signin_btn_icon_light = 0x7f0700ea;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f0700eb;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f0700ec;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0700ed;
        public static final int common_google_signin_btn_text_dark = 0x7f0700ee;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0700ef;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f0700f0;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0700f1;
        public static final int common_google_signin_btn_text_disabled = 0x7f0700f2;
        public static final int common_google_signin_btn_text_light = 0x7f0700f3;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0700f4;
        public static final int common_google_signin_btn_text_light_normal = 0x7f0700f5;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f0700f6;
        public static final int googleg_disabled_color_18 = 0x7f070102;
        public static final int googleg_standard_color_18 = 0x7f070103;
    }

    public static final class id {

        public static final int adjust_height = 0x7f08002a;
        public static final int adjust_width = 0x7f08002b;
        public static final int auto = 0x7f08003b;
        public static final int button = 0x7f080043;
        public static final int center = 0x7f08004c;
        public static final int dark = 0x7f080078;
        public static final int icon_only = 0x7f08009f;
        public static final int light = 0x7f0800b9;
        public static final int none = 0x7f0800f8;
        public static final int normal = 0x7f0800fc;
        public static final int radio = 0x7f080116;
        public static final int standard = 0x7f080146;
        public static final int text = 0x7f080152;
        public static final int text2 = 0x7f080153;
        public static final int tracking_obj = 0x7f080165;
        public static final int wide = 0x7f080171;
        public static final int wrap_content = 0x7f080173;
    }

    public static final class integer {

        public static final int google_play_services_version = 0x7f090004;
    }

    public static final class string {

        public static final int app_name = 0x7f0e0025;
        public static final int common_google_play_services_enable_button = 0x7f0e0046;
        public static final int common_google_play_services_enable_text = 0x7f0e0047;
        public static final int common_google_play_services_enable_title = 0x7f0e0048;
        public static final int common_google_play_services_install_button = 0x7f0e0049;
        public static final int common_google_play_services_install_text = 0x7f0e004a;
        public static final int common_google_play_services_install_title = 0x7f0e004b;
        public static final int common_google_play_services_notification_ticker = 0x7f0e004d;
        public static final int common_google_play_services_unknown_issue = 0x7f0e004e;
        public static final int common_google_play_services_unsupported_text = 0x7f0e004f;
        public static final int common_google_play_services_update_button = 0x7f0e0050;
        public static final int common_google_play_services_update_text = 0x7f0e0051;
        public static final int common_google_play_services_update_title = 0x7f0e0052;
        public static final int common_google_play_services_updating_text = 0x7f0e0053;
        public static final int common_google_play_services_wear_update_text = 0x7f0e0054;
        public static final int common_open_on_phone = 0x7f0e0055;
        public static final int common_signin_button_text = 0x7f0e0056;
        public static final int common_signin_button_text_long = 0x7f0e0057;
    }

    public static final class style {

        public static final int Theme_Transparent = 0x7f0f0135;
    }

    public static final class styleable {

        /**
         * <p>This symbol is the offset where the {@link hu.dravatec.cmadvertisement.R.attr#circleCrop}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         */
        public static final int LoadingImageView_circleCrop = 0;

        /**
         * <p>This symbol is the offset where the {@link hu.dravatec.cmadvertisement.R.attr#imageAspectRatio}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         */
        public static final int LoadingImageView_imageAspectRatio = 1;

        /**
         * <p>This symbol is the offset where the {@link hu.dravatec.cmadvertisement.R.attr#imageAspectRatioAdjust}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        /**
         * Attributes that can be used with a LoadingImageView.
         *
         * @attr ref hu.dravatec.cmadvertisement.R.styleable#LoadingImageView_circleCrop
         * @attr ref hu.dravatec.cmadvertisement.R.styleable#LoadingImageView_imageAspectRatio
         * @attr ref hu.dravatec.cmadvertisement.R.styleable#LoadingImageView_imageAspectRatioAdjust
         */
        public static final int[] LoadingImageView = {
                0x7f030053, 0x7f0300ab, 0x7f0300ac
        };

        /**
         * <p>This symbol is the offset where the {@link hu.dravatec.cmadvertisement.R.attr#buttonSize}
         * attribute's value can be found in the {@link #SignInButton} array.
         */
        public static final int SignInButton_buttonSize = 0;

        /**
         * <p>This symbol is the offset where the {@link hu.dravatec.cmadvertisement.R.attr#colorScheme}
         * attribute's value can be found in the {@link #SignInButton} array.
         */
        public static final int SignInButton_colorScheme = 1;

        /**
         * <p>This symbol is the offset where the {@link hu.dravatec.cmadvertisement.R.attr#scopeUris}
         * attribute's value can be found in the {@link #SignInButton} array.
         */
        public static final int SignInButton_scopeUris = 2;

        /**
         * Attributes that can be used with a SignInButton.
         *
         * @attr ref hu.dravatec.cmadvertisement.R.styleable#SignInButton_buttonSize
         * @attr ref hu.dravatec.cmadvertisement.R.styleable#SignInButton_colorScheme
         * @attr ref hu.dravatec.cmadvertisement.R.styleable#SignInButton_scopeUris
         */
        public static final int[] SignInButton = {
                0x7f030043, 0x7f030062, 0x7f0300ee
        };
    }
}
