package com.qualarel.unity;

public final class R {
    private R() {}

    public static final class anim {
        public static final int ucrop_loader_circle_path = 0x7f010034;
        public static final int ucrop_loader_circle_scale = 0x7f010035;

        private anim() {}
    }

    public static final class attr {
        public static final int ucrop_artv_ratio_title = 0x7f040488;
        public static final int ucrop_artv_ratio_x = 0x7f040489;
        public static final int ucrop_artv_ratio_y = 0x7f04048a;
        public static final int ucrop_aspect_ratio_x = 0x7f04048b;
        public static final int ucrop_aspect_ratio_y = 0x7f04048c;
        public static final int ucrop_circle_dimmed_layer = 0x7f04048d;
        public static final int ucrop_dimmed_color = 0x7f04048e;
        public static final int ucrop_frame_color = 0x7f04048f;
        public static final int ucrop_frame_stroke_size = 0x7f040490;
        public static final int ucrop_grid_color = 0x7f040491;
        public static final int ucrop_grid_column_count = 0x7f040492;
        public static final int ucrop_grid_row_count = 0x7f040493;
        public static final int ucrop_grid_stroke_size = 0x7f040494;
        public static final int ucrop_show_frame = 0x7f040495;
        public static final int ucrop_show_grid = 0x7f040496;
        public static final int ucrop_show_oval_crop_frame = 0x7f040497;

        private attr() {}
    }

    public static final class color {
        public static final int colorAccent = 0x7f06003b;
        public static final int colorPrimary = 0x7f06003c;
        public static final int colorPrimaryDark = 0x7f06003d;
        public static final int dialog_choose_icon_color = 0x7f060080;
        public static final int dialog_choose_text_color = 0x7f060081;
        public static final int ucrop_color_active_aspect_ratio = 0x7f060170;
        public static final int ucrop_color_active_controls_color = 0x7f060171;
        public static final int ucrop_color_black = 0x7f060172;
        public static final int ucrop_color_blaze_orange = 0x7f060173;
        public static final int ucrop_color_crop_background = 0x7f060174;
        public static final int ucrop_color_default_crop_frame = 0x7f060175;
        public static final int ucrop_color_default_crop_grid = 0x7f060176;
        public static final int ucrop_color_default_dimmed = 0x7f060177;
        public static final int ucrop_color_default_logo = 0x7f060178;
        public static final int ucrop_color_ebony_clay = 0x7f060179;
        public static final int ucrop_color_heather = 0x7f06017a;
        public static final int ucrop_color_inactive_aspect_ratio = 0x7f06017b;
        public static final int ucrop_color_inactive_controls_color = 0x7f06017c;
        public static final int ucrop_color_progress_wheel_line = 0x7f06017d;
        public static final int ucrop_color_statusbar = 0x7f06017e;
        public static final int ucrop_color_toolbar = 0x7f06017f;
        public static final int ucrop_color_toolbar_widget = 0x7f060180;
        public static final int ucrop_color_white = 0x7f060181;
        public static final int ucrop_color_widget = 0x7f060182;
        public static final int ucrop_color_widget_active = 0x7f060183;
        public static final int ucrop_color_widget_background = 0x7f060184;
        public static final int ucrop_color_widget_rotate_angle = 0x7f060185;
        public static final int ucrop_color_widget_rotate_mid_line = 0x7f060186;
        public static final int ucrop_color_widget_text = 0x7f060187;
        public static final int ucrop_scale_text_view_selector = 0x7f060188;

        private color() {}
    }

    public static final class dimen {
        public static final int ucrop_default_crop_frame_stoke_width = 0x7f070210;
        public static final int ucrop_default_crop_grid_stoke_width = 0x7f070211;
        public static final int ucrop_default_crop_logo_size = 0x7f070212;
        public static final int ucrop_default_crop_rect_corner_touch_area_line_length = 0x7f070213;
        public static final int ucrop_default_crop_rect_corner_touch_threshold = 0x7f070214;
        public static final int ucrop_default_crop_rect_min_size = 0x7f070215;
        public static final int ucrop_height_crop_aspect_ratio_text = 0x7f070216;
        public static final int ucrop_height_divider_shadow = 0x7f070217;
        public static final int ucrop_height_horizontal_wheel_progress_line = 0x7f070218;
        public static final int ucrop_height_wrapper_controls = 0x7f070219;
        public static final int ucrop_height_wrapper_states = 0x7f07021a;
        public static final int ucrop_margin_horizontal_wheel_progress_line = 0x7f07021b;
        public static final int ucrop_margin_top_controls_text = 0x7f07021c;
        public static final int ucrop_margin_top_widget_text = 0x7f07021d;
        public static final int ucrop_padding_crop_frame = 0x7f07021f;
        public static final int ucrop_progress_size = 0x7f070220;
        public static final int ucrop_size_dot_scale_text_view = 0x7f070221;
        public static final int ucrop_size_wrapper_rotate_button = 0x7f070222;
        public static final int ucrop_text_size_controls_text = 0x7f070223;
        public static final int ucrop_text_size_widget_text = 0x7f070224;
        public static final int ucrop_width_horizontal_wheel_progress_line = 0x7f070225;
        public static final int ucrop_width_middle_wheel_progress_line = 0x7f070226;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_github = 0x7f0800a4;
        public static final int ic_launcher_foreground = 0x7f0800a6;
        public static final int ic_photo_black_48dp = 0x7f0800ab;
        public static final int ic_photo_camera_black_48dp = 0x7f0800ac;
        public static final int ic_shutter = 0x7f0800ad;
        public static final int ic_shutter_focused = 0x7f0800ae;
        public static final int ic_shutter_normal = 0x7f0800af;
        public static final int ic_shutter_pressed = 0x7f0800b0;
        public static final int ilith_component_camera_switch_lens = 0x7f0800b2;
        public static final int img_chat_btn_close = 0x7f0800b3;
        public static final int img_chat_correct = 0x7f0800b4;
        public static final int lilith_component_camera_flash_auto = 0x7f0800c1;
        public static final int lilith_component_camera_flash_off = 0x7f0800c3;
        public static final int lilith_component_camera_flash_on = 0x7f0800c5;
        public static final int lilith_component_camera_grid_off = 0x7f0800c7;
        public static final int lilith_component_camera_grid_on = 0x7f0800c9;
        public static final int lilith_component_camera_take_picture = 0x7f0800cd;
        public static final int ucrop_crop = 0x7f08028b;
        public static final int ucrop_ic_angle = 0x7f08028c;
        public static final int ucrop_ic_cross = 0x7f08028f;
        public static final int ucrop_ic_crop = 0x7f08028d;
        public static final int ucrop_ic_crop_unselected = 0x7f08028e;
        public static final int ucrop_ic_done = 0x7f080290;
        public static final int ucrop_ic_next = 0x7f080291;
        public static final int ucrop_ic_reset = 0x7f080292;
        public static final int ucrop_ic_rotate = 0x7f080293;
        public static final int ucrop_ic_rotate_unselected = 0x7f080294;
        public static final int ucrop_ic_scale = 0x7f080295;
        public static final int ucrop_ic_scale_unselected = 0x7f080296;
        public static final int ucrop_rotate = 0x7f080297;
        public static final int ucrop_scale = 0x7f080298;
        public static final int ucrop_shadow_upside = 0x7f080299;
        public static final int ucrop_vector_ic_crop = 0x7f08029a;
        public static final int ucrop_vector_loader = 0x7f08029b;
        public static final int ucrop_vector_loader_animated = 0x7f08029c;
        public static final int ucrop_wrapper_controls_shape = 0x7f08029d;

        private drawable() {}
    }

    public static final class id {
        public static final int action_camera_to_jpeg_viewer = 0x7f09003c;
        public static final int action_image_viewer_fragment_to_camera_fragment = 0x7f090041;
        public static final int button_photo_cancel = 0x7f090097;
        public static final int button_photo_ok = 0x7f090098;
        public static final int camera_fragment = 0x7f09009b;
        public static final int capture_button = 0x7f0900a2;
        public static final int controls_shadow = 0x7f0900d7;
        public static final int controls_wrapper = 0x7f0900d8;
        public static final int flash_button = 0x7f090135;
        public static final int fragment_container = 0x7f09013f;
        public static final int image_view_crop = 0x7f090173;
        public static final int image_view_logo = 0x7f090174;
        public static final int image_view_state_aspect_ratio = 0x7f090175;
        public static final int image_view_state_rotate = 0x7f090176;
        public static final int image_view_state_scale = 0x7f090177;
        public static final int image_viewer_fragment = 0x7f090178;
        public static final int img_photo = 0x7f09017b;
        public static final int img_sidebar = 0x7f09017c;
        public static final int layout_aspect_ratio = 0x7f0901a5;
        public static final int layout_rotate_wheel = 0x7f0901aa;
        public static final int layout_scale_wheel = 0x7f0901ab;
        public static final int lytCameraPick = 0x7f090318;
        public static final int lytGalleryPick = 0x7f090319;
        public static final int menu_crop = 0x7f090336;
        public static final int menu_loader = 0x7f090337;
        public static final int nav_graph = 0x7f09035d;
        public static final int overlay = 0x7f090383;
        public static final int rotate_scroll_wheel = 0x7f0903d1;
        public static final int scale_scroll_wheel = 0x7f0903dc;
        public static final int state_aspect_ratio = 0x7f090413;
        public static final int state_rotate = 0x7f090414;
        public static final int state_scale = 0x7f090415;
        public static final int switch_camera_button = 0x7f090421;
        public static final int text_view_crop = 0x7f09044c;
        public static final int text_view_rotate = 0x7f09044d;
        public static final int text_view_scale = 0x7f09044e;
        public static final int toolbar = 0x7f09045d;
        public static final int toolbar_title = 0x7f09045e;
        public static final int ucrop = 0x7f0904a6;
        public static final int ucrop_frame = 0x7f0904a7;
        public static final int ucrop_photobox = 0x7f0904a8;
        public static final int view_finder = 0x7f0904b5;
        public static final int view_overlay = 0x7f0904b9;
        public static final int wrapper_controls = 0x7f0904c9;
        public static final int wrapper_reset_rotate = 0x7f0904ca;
        public static final int wrapper_rotate_by_angle = 0x7f0904cb;
        public static final int wrapper_states = 0x7f0904cc;

        private id() {}
    }

    public static final class integer {
        public static final int ucrop_progress_loading_anim_time = 0x7f0a0021;

        private integer() {}
    }

    public static final class layout {
        public static final int activity_camera = 0x7f0c001c;
        public static final int dialog_choose_app = 0x7f0c003d;
        public static final int fragment_camera = 0x7f0c003f;
        public static final int fragment_image_view = 0x7f0c0040;
        public static final int ucrop2_activity_photobox = 0x7f0c0149;
        public static final int ucrop2_aspect_ratio = 0x7f0c014a;
        public static final int ucrop2_controls = 0x7f0c014b;
        public static final int ucrop2_fragment_photobox = 0x7f0c014c;
        public static final int ucrop2_layout_rotate_wheel = 0x7f0c014d;
        public static final int ucrop2_layout_scale_wheel = 0x7f0c014e;
        public static final int ucrop2_view = 0x7f0c014f;

        private layout() {}
    }

    public static final class menu {
        public static final int ucrop_menu_activity = 0x7f0d0008;

        private menu() {}
    }

    public static final class navigation {
        public static final int nav_graph = 0x7f0f0000;

        private navigation() {}
    }

    public static final class string {
        public static final int action_cancel = 0x7f120020;
        public static final int capture = 0x7f120035;
        public static final int error_camera_app_not_found = 0x7f12007f;
        public static final int error_failed_pick_gallery_image = 0x7f120080;
        public static final int error_failed_to_compress_image = 0x7f120081;
        public static final int error_failed_to_create_camera_image_file = 0x7f120082;
        public static final int error_failed_to_crop_image = 0x7f120083;
        public static final int error_task_cancelled = 0x7f120085;
        public static final int flash = 0x7f120095;
        public static final int grid = 0x7f12009c;
        public static final int image_picker_provider_authority_suffix = 0x7f1200ac;
        public static final int permission_camera_denied = 0x7f12032c;
        public static final int switch_camera = 0x7f12034c;
        public static final int title_camera = 0x7f12034e;
        public static final int title_choose_image_provider = 0x7f12034f;
        public static final int title_gallery = 0x7f120350;
        public static final int ucrop_crop = 0x7f120352;
        public static final int ucrop_error_input_data_is_absent = 0x7f120353;
        public static final int ucrop_label_edit_photo = 0x7f120354;
        public static final int ucrop_label_original = 0x7f120355;
        public static final int ucrop_menu_crop = 0x7f120356;
        public static final int ucrop_mutate_exception_hint = 0x7f120357;
        public static final int ucrop_rotate = 0x7f120358;
        public static final int ucrop_scale = 0x7f120359;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 0x7f13000d;
        public static final int CameraFullScreen = 0x7f1300ee;
        public static final int Theme_Transparent_ImagePicker = 0x7f13022a;
        public static final int ucrop_ImageViewWidgetIcon = 0x7f13033f;
        public static final int ucrop_TextViewCropAspectRatio = 0x7f130340;
        public static final int ucrop_TextViewWidget = 0x7f130341;
        public static final int ucrop_TextViewWidgetText = 0x7f130342;
        public static final int ucrop_WrapperIconState = 0x7f130343;
        public static final int ucrop_WrapperRotateButton = 0x7f130344;

        private style() {}
    }

    public static final class styleable {
        public static final int ucrop_AspectRatioTextView_ucrop_artv_ratio_title = 0x00000000;
        public static final int ucrop_AspectRatioTextView_ucrop_artv_ratio_x = 0x00000001;
        public static final int ucrop_AspectRatioTextView_ucrop_artv_ratio_y = 0x00000002;
        public static final int ucrop_UCropView_ucrop_aspect_ratio_x = 0x00000000;
        public static final int ucrop_UCropView_ucrop_aspect_ratio_y = 0x00000001;
        public static final int ucrop_UCropView_ucrop_circle_dimmed_layer = 0x00000002;
        public static final int ucrop_UCropView_ucrop_dimmed_color = 0x00000003;
        public static final int ucrop_UCropView_ucrop_frame_color = 0x00000004;
        public static final int ucrop_UCropView_ucrop_frame_stroke_size = 0x00000005;
        public static final int ucrop_UCropView_ucrop_grid_color = 0x00000006;
        public static final int ucrop_UCropView_ucrop_grid_column_count = 0x00000007;
        public static final int ucrop_UCropView_ucrop_grid_row_count = 0x00000008;
        public static final int ucrop_UCropView_ucrop_grid_stroke_size = 0x00000009;
        public static final int ucrop_UCropView_ucrop_show_frame = 0x0000000a;
        public static final int ucrop_UCropView_ucrop_show_grid = 0x0000000b;
        public static final int ucrop_UCropView_ucrop_show_oval_crop_frame = 0x0000000c;
        public static final int[] ucrop_AspectRatioTextView = {
                0x7f040488, 0x7f040489, 0x7f04048a
        };
        public static final int[] ucrop_UCropView = {
                0x7f04048b, 0x7f04048c, 0x7f04048d, 0x7f04048e,
                0x7f04048f, 0x7f040490, 0x7f040491, 0x7f040492,
                0x7f040493, 0x7f040494, 0x7f040495, 0x7f040496,
                0x7f040497
        };

        private styleable() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f150001;
        public static final int data_extraction_rules = 0x7f150002;
        public static final int image_picker_provider_paths = 0x7f150004;

        private xml() {}
    }
}
