package com.ralmeza.brirenix;

public final class R {
		public static final class dimen {
		/**
		* 未上传错误提示框高度
		*/
		public static final int miss_hint_height=0x7f070176;
		/**
		* 未上传错误提示框左 margin
		*/
		public static final int miss_hint_margin_left=0x7f070177;
		/**
		* 未上传错误提示框顶部 margin
		*/
		public static final int miss_hint_margin_top=0x7f070178;
		/**
		* 未上传错误提示框宽度
		*/
		public static final int miss_hint_width=0x7f070179;
		/**
		* 未上传错误提示框中 tips 文本 高度
		*/
		public static final int miss_text_height=0x7f07017a;
		/**
		* 未上传错误提示框中 tips 文本 顶部 margin
		*/
		public static final int miss_text_margin_top=0x7f07017b;
		/**
		* 未上传错误提示框中 tips 文本 宽度
		*/
		public static final int miss_text_width=0x7f07017c;
		/**
		* 未上传错误提示框中 title 文本 字号
		*/
		public static final int miss_title_text_size=0x7f07017d;
		/**
		* 底部按钮右间距
		*/
		public static final int new_add_photo_bottom_btn_margin_right=0x7f07017e;
		/**
		* 底部按钮文字大小
		*/
		public static final int new_add_photo_bottom_btn_text_size=0x7f07017f;
		/**
		* 底部 padding
		*/
		public static final int new_add_photo_bottom_padding=0x7f070180;
		/**
		* 数据检索 ProgressBar 右间距
		*/
		public static final int new_add_photo_data_pb_margin_right=0x7f070181;
		/**
		* 数据检索 ProgressBar 大小
		*/
		public static final int new_add_photo_data_pb_size=0x7f070182;
		/**
		* 数据检索提示块水平 margin
		*/
		public static final int new_add_photo_header_margin_horizon=0x7f070183;
		/**
		* 数据检索提示块字号
		*/
		public static final int new_add_photo_header_text_size=0x7f070184;
		/**
		* 列表图片间距
		*/
		public static final int new_add_photo_list_item_margin=0x7f070185;
		/**
		* 列表图片选择时大小
		*/
		public static final int new_add_photo_list_item_select_size=0x7f070186;
		/**
		* 列表图片图片大小
		*/
		public static final int new_add_photo_list_item_size=0x7f070187;
		/**
		* 列表图片视频 icon 大小
		*/
		public static final int new_add_photo_list_item_video_icon_size=0x7f070188;
		/**
		* 新建宝宝，联系人控件宽度
		*/
		public static final int new_invite_contact_width=0x7f070189;
		/**
		* 新建宝宝，输入手机号的输入框宽度
		*/
		public static final int new_invite_phone_et_width=0x7f07018a;
		/**
		* 新建宝宝界面提示条高度
		*/
		public static final int new_invite_tips_height=0x7f07018b;
		/**
		* 设置宝宝 真实成员底部公告条高度
		*/
		public static final int notice_banner_ll_height=0x7f07018c;
		/**
		* 其它家庭成员确认按钮顶部 margin
		*/
		public static final int other_family_item_confirm_btn_margin_top=0x7f07018d;
		/**
		* 其它家庭成员确认按钮高度
		*/
		public static final int other_family_item_confirm_height=0x7f07018e;
		/**
		* 其它家庭成员内容 底部 margin
		*/
		public static final int other_family_item_content_margin_bottom=0x7f07018f;
		/**
		* 其它家庭成员高度
		*/
		public static final int other_family_item_height=0x7f070190;
		/**
		* 其它家庭成员头像大小
		*/
		public static final int other_family_item_img_size=0x7f070191;
		/**
		* 其它家庭成员上下左右 margin
		*/
		public static final int other_family_item_margin=0x7f070192;
		/**
		* 其它家庭成员手机号 字号
		*/
		public static final int other_family_item_mobile_txt_size=0x7f070193;
		/**
		* 其它家庭成员昵称 TextView top margin
		*/
		public static final int other_family_item_name_txt_margin_top=0x7f070194;
		/**
		* 其它家庭成员昵称字号
		*/
		public static final int other_family_item_name_txt_size=0x7f070195;
		/**
		* 推荐家人 类型文本 字号
		*/
		public static final int recommend_other_type_text_size=0x7f070196;
		/**
		* 分享对话框二维码文本字号
		*/
		public static final int recommend_qrcode_text_size=0x7f070197;
		/**
		* 二维码分享图标高度
		*/
		public static final int recommend_share_icon_size=0x7f070198;
		/**
		* 真实家人 头部上方昵称 RelativeLayout 高度
		*/
		public static final int relative_family_head_rl_height=0x7f070199;
		/**
		* 真实家人 头部上方昵称 RelativeLayout 中 TextView 字号
		*/
		public static final int relative_family_head_rl_text_size=0x7f07019a;
		/**
		* 真实家人，头像与头像行间距高度
		*/
		public static final int relative_head_divide_height=0x7f07019b;
		/**
		* 真实家人，头像空间高度
		*/
		public static final int relative_head_rl_height=0x7f07019c;
		/**
		* 真实家人 头像下方昵称字号
		*/
		public static final int relative_head_text_size=0x7f07019d;
		/**
		* 真实家人，头像与底部信息间距高度
		*/
		public static final int relative_info_divide_height=0x7f07019e;
		/**
		* 邀请家人 RelativeLayout 高度
		*/
		public static final int relative_invite_other_rl_height=0x7f07019f;
		/**
		* 邀请家人 RelativeLayout 顶部 Margin
		*/
		public static final int relative_invite_other_rl_margin_top=0x7f0701a0;
		/**
		* 邀请家人 RelativeLayout 字号
		*/
		public static final int relative_invite_other_rl_text_size=0x7f0701a1;
		/**
		* 邀请家人 RelativeLayout 宽度
		*/
		public static final int relative_invite_other_rl_width=0x7f0701a2;
		/**
		* 真实家人条目高度
		*/
		public static final int relative_item_height=0x7f0701a3;
		/**
		* 真实家人条目中 ImageView 高度
		*/
		public static final int relative_item_image_height=0x7f0701a4;
		/**
		* 真实家人条目中 ImageView 宽度
		*/
		public static final int relative_item_image_width=0x7f0701a5;
		/**
		* 真实家人列表左间距
		*/
		public static final int relative_item_margin_left=0x7f0701a6;
		/**
		* 真实家人列表右间距
		*/
		public static final int relative_item_margin_right=0x7f0701a7;
		/**
		* 真实家人条目中 TextView 字号
		*/
		public static final int relative_item_title_text_size=0x7f0701a8;
		/**
		* 宝宝年龄区域高度
		*/
		public static final int scan_age_height=0x7f0701a9;
		/**
		* 宝宝年龄的字体大小
		*/
		public static final int scan_age_text_size=0x7f0701aa;
		/**
		* 位置的字体大小
		*/
		public static final int scan_location_text_size=0x7f0701ab;
		/**
		* 点赞的图标的高度
		*/
		public static final int scan_nice_img_height=0x7f0701ac;
		/**
		* 点赞的图标 左边margin值
		*/
		public static final int scan_nice_img_margin_left=0x7f0701ad;
		/**
		* 点赞的图标的宽度
		*/
		public static final int scan_nice_img_width=0x7f0701ae;
		/**
		* 点赞数文字 左边margin值
		*/
		public static final int scan_nice_text_margin_left=0x7f0701af;
		/**
		* 点赞数字 字体大小
		*/
		public static final int scan_nice_text_size=0x7f0701b0;
		/**
		* 照片预览单个预览 顶部菜单高度
		*/
		public static final int scan_photo_menu_height=0x7f0701b1;
		/**
		* 照片上传与下载 圆形 ProgressBar 大小
		*/
		public static final int scan_progress_size=0x7f0701b2;
		/**
		* 分享按钮的高度
		*/
		public static final int scan_share_height=0x7f0701b3;
		/**
		* 分享按钮的 右边间距
		*/
		public static final int scan_share_margin_right=0x7f0701b4;
		/**
		* 分享按钮的宽度
		*/
		public static final int scan_share_width=0x7f0701b5;
		/**
		* 视频预览底部菜单高度
		*/
		public static final int scan_video_menu_height=0x7f0701b6;
		/**
		* 视频点赞 图标上 margin 值
		*/
		public static final int scan_video_nice_margin_top=0x7f0701b7;
		/**
		* 视频点赞 文字上 margin
		*/
		public static final int scan_video_nice_txt_margin_top=0x7f0701b8;
		/**
		* 视频play pause按钮 距离底部 距离
		*/
		public static final int scan_video_play_pause_margin_bottom=0x7f0701b9;
		/**
		* 视频play pause按钮 距离头横向左右 距离 margin
		*/
		public static final int scan_video_play_pause_margin_horizon=0x7f0701ba;
		/**
		* 视频play pause按钮 大小
		*/
		public static final int scan_video_play_pause_size=0x7f0701bb;
		/**
		* 进度条底部 margin
		*/
		public static final int scan_video_progress_margin_bottom=0x7f0701bc;
		/**
		* 进度条右 margin
		*/
		public static final int scan_video_progress_margin_right=0x7f0701bd;
		/**
		* 进度条 最大与最小的拖拽圆圈高度宽度
		*/
		public static final int scan_video_progress_min_max_height=0x7f0701be;
		/**
		* 进度条左右 padding
		*/
		public static final int scan_video_progress_padding=0x7f0701bf;
		/**
		* 当前时间,总时间文本右 margin
		*/
		public static final int scan_video_time_text_margin_right=0x7f0701c0;
		/**
		* 当前时间,总时间文本字号
		*/
		public static final int scan_video_time_text_size=0x7f0701c1;
		public static final int share_popup_close_btn_height=0x7f0701c2;
		public static final int share_popup_close_btn_margin_right=0x7f0701c3;
		public static final int share_popup_close_btn_margin_top=0x7f0701c4;
		public static final int share_popup_close_btn_width=0x7f0701c5;
		/**
		* 分享控件 第一行图标顶部间距
		*/
		public static final int share_popup_first_line_margin_top=0x7f0701c6;
		public static final int share_popup_height=0x7f0701c7;
		public static final int share_popup_icon_iv_height=0x7f0701c8;
		public static final int share_popup_icon_iv_width=0x7f0701c9;
		public static final int share_popup_left_row_margin_left=0x7f0701ca;
		public static final int share_popup_name_margin_top=0x7f0701cb;
		public static final int share_popup_name_text_size=0x7f0701cc;
		public static final int share_popup_right_row_margin_right=0x7f0701cd;
		/**
		* 分享控件 第二行顶部间距
		*/
		public static final int share_popup_second_line_margin_top=0x7f0701ce;
		public static final int share_popup_title_margin_left=0x7f0701cf;
		public static final int share_popup_title_margin_top=0x7f0701d0;
		public static final int share_popup_title_text_size=0x7f0701d1;
		public static final int share_popup_width=0x7f0701d2;
		public static final int size_100=0x7f0701d3;
		public static final int size_155=0x7f0701d4;
		public static final int size_174=0x7f0701d5;
		public static final int size_180=0x7f0701d6;
		public static final int size_200=0x7f0701d7;
		public static final int size_24=0x7f0701d8;
		public static final int size_270px=0x7f0701fd;
		public static final int size_290=0x7f0701d9;
		public static final int size_30=0x7f0701da;
		public static final int size_316=0x7f0701db;
		public static final int size_34=0x7f0701dc;
		public static final int size_40=0x7f0701dd;
		public static final int size_411=0x7f0701de;
		public static final int size_43=0x7f0701df;
		public static final int size_45=0x7f0701e0;
		public static final int size_45dp=0x7f070213;
		public static final int size_60=0x7f0701e1;
		public static final int size_88=0x7f0701e2;
		public static final int splash_container_margin_bottom=0x7f0701e3;
		public static final int title_height=0x7f0701e4;
		public static final int title_menu_margin=0x7f0701e5;
		public static final int tool_tip_1_padding_left=0x7f0701e6;
		public static final int tool_tip_1_padding_right=0x7f0701e7;
		public static final int tool_tip_1_text_size=0x7f0701e8;
		public static final int tool_tip_2_padding_left=0x7f0701e9;
		public static final int tool_tip_2_padding_right=0x7f0701ea;
		public static final int tool_tip_2_text_size=0x7f0701eb;
		public static final int tool_tip_height=0x7f0701ec;
		public static final int tool_tip_line_space=0x7f0701ed;
		public static final int tool_tip_margin_right=0x7f0701ee;
		public static final int tool_tip_width=0x7f0701ef;
		public static final int welcome_joined_btn_margin_top=0x7f0701f0;
		public static final int welcome_joined_btn_text_size=0x7f0701f1;
		public static final int welcome_joined_text_margin_side=0x7f0701f2;
		public static final int welcome_joined_text_margin_top=0x7f0701f3;
		public static final int welcome_joined_text_size=0x7f0701f4;
		public static final int welcome_joined_top_text_size=0x7f0701f5;
		/**
		* XlistView 的头部高度
		*/
		public static final int xlistview_header_height=0x7f0701f6;
		/**
		* XlistView 的头部的箭头与加载等图标高度
		*/
		public static final int xlistview_header_iv_height=0x7f0701f7;
		/**
		* XlistView 的头部的箭头,加载等的文本以及图标的左侧的间距
		*/
		public static final int xlistview_header_iv_margin_left=0x7f0701f8;
		/**
		* XlistView 的头部的箭头与加载等的文本的顶部的间距
		*/
		public static final int xlistview_header_iv_txt_margin_top=0x7f0701f9;
		/**
		* XlistView 的头部的箭头与加载等的文本的大小
		*/
		public static final int xlistview_header_iv_txt_size=0x7f0701fa;
		/**
		* XlistView 的头部的箭头与加载等图标宽度
		*/
		public static final int xlistview_header_iv_width=0x7f0701fb;
		public static final int umeng_fb_item_content_size=0x7f070214;
			public static final int umeng_fb_item_height=0x7f070215;
			public static final int umeng_fb_item_line_height=0x7f070216;
			public static final int umeng_fb_item_time_size=0x7f070217;
			public static final int umeng_fb_normal_size=0x7f070218;
		/**
		* 录音按钮文字大小
		*/
		public static final int umeng_fb_record_btn_text_size=0x7f070219;
		public static final int umeng_fb_spinner_padding_left=0x7f07021a;
			public static final int umeng_socialize_pad_window_height=0x7f07021b;
			public static final int umeng_socialize_pad_window_width=0x7f07021c;
		}
		public static final class color {
		public static final int accent_1=0x7f0a0000;
		public static final int aliceblue=0x7f0a0001;
		public static final int all_track_color=0x7f0a0002;
		public static final int antiquewhite=0x7f0a0003;
		public static final int aqua=0x7f0a0004;
		public static final int aquamarine=0x7f0a0005;
		public static final int azure=0x7f0a0006;
		public static final int background=0x7f0a0007;
		public static final int background_1=0x7f0a0008;
		public static final int beige=0x7f0a0009;
		public static final int bg_color=0x7f0a000a;
		public static final int bisque=0x7f0a000b;
		public static final int black=0x7f0a000c;
		public static final int black_light=0x7f0a000d;
		public static final int black_overlay=0x7f0a000e;
		public static final int blanchedalmond=0x7f0a000f;
		public static final int block_column_1=0x7f0a0010;
		public static final int block_column_2=0x7f0a0011;
		public static final int block_column_3=0x7f0a0012;
		public static final int blue=0x7f0a0013;
		public static final int blueviolet=0x7f0a0014;
		public static final int body_text_1=0x7f0a0015;
		public static final int body_text_1_inverse=0x7f0a0016;
		public static final int body_text_2=0x7f0a0017;
		public static final int body_text_2_inverse=0x7f0a0018;
		public static final int body_text_disabled=0x7f0a0019;
		public static final int brown=0x7f0a001a;
		public static final int bule_overlay=0x7f0a001b;
		public static final int burlywood=0x7f0a001c;
		public static final int cadetblue=0x7f0a001d;
		public static final int chartreuse=0x7f0a001e;
		public static final int chocolate=0x7f0a001f;
		public static final int com_facebook_blue=0x7f0a0020;
		public static final int com_facebook_button_background_color=0x7f0a0021;
		public static final int com_facebook_button_background_color_disabled=0x7f0a0022;
		public static final int com_facebook_button_background_color_pressed=0x7f0a0023;
		public static final int com_facebook_button_like_background_color_selected=0x7f0a0024;
		public static final int com_facebook_button_login_silver_background_color=0x7f0a0025;
		public static final int com_facebook_button_login_silver_background_color_pressed=0x7f0a0026;
		public static final int com_facebook_button_send_background_color=0x7f0a0027;
		public static final int com_facebook_button_send_background_color_pressed=0x7f0a0028;
		public static final int com_facebook_likeboxcountview_border_color=0x7f0a0029;
		public static final int com_facebook_likeboxcountview_text_color=0x7f0a002a;
		public static final int com_facebook_likeview_text_color=0x7f0a002b;
		public static final int com_facebook_share_button_text_color=0x7f0a002c;
		public static final int common_bg=0x7f0a002d;
		public static final int common_text=0x7f0a002e;
		public static final int contents_text=0x7f0a002f;
		public static final int coral=0x7f0a0030;
		public static final int cornflowerblue=0x7f0a0031;
		public static final int cornsilk=0x7f0a0032;
		public static final int crimson=0x7f0a0033;
		public static final int cyan=0x7f0a0034;
		public static final int darkblue=0x7f0a0035;
		public static final int darkcyan=0x7f0a0036;
		public static final int darkgoldenrod=0x7f0a0037;
		public static final int darkgray=0x7f0a0038;
		public static final int darkgreen=0x7f0a0039;
		public static final int darkgrey=0x7f0a003a;
		public static final int darkkhaki=0x7f0a003b;
		public static final int darkmagenta=0x7f0a003c;
		public static final int darkolivegreen=0x7f0a003d;
		public static final int darkorange=0x7f0a003e;
		public static final int darkorchid=0x7f0a003f;
		public static final int darkred=0x7f0a0040;
		public static final int darksalmon=0x7f0a0041;
		public static final int darkseagreen=0x7f0a0042;
		public static final int darkslateblue=0x7f0a0043;
		public static final int darkslategray=0x7f0a0044;
		public static final int darkslategrey=0x7f0a0045;
		public static final int darkturquoise=0x7f0a0046;
		public static final int darkviolet=0x7f0a0047;
		public static final int deeppink=0x7f0a0048;
		public static final int deepskyblue=0x7f0a0049;
		public static final int detect_backfround=0x7f0a004a;
		public static final int dimgray=0x7f0a004b;
		public static final int dimgrey=0x7f0a004c;
		public static final int dodgerblue=0x7f0a004d;
		public static final int encode_view=0x7f0a004e;
		public static final int firebrick=0x7f0a004f;
		public static final int floralwhite=0x7f0a0050;
		public static final int forestgreen=0x7f0a0051;
		public static final int fuchsia=0x7f0a0052;
		public static final int gainsboro=0x7f0a0053;
		public static final int ghostwhite=0x7f0a0054;
		public static final int gold=0x7f0a0055;
		public static final int goldenrod=0x7f0a0056;
		public static final int gray=0x7f0a0057;
		public static final int green=0x7f0a0058;
		public static final int green_forlist=0x7f0a0059;
		public static final int greenyellow=0x7f0a005a;
		public static final int grey=0x7f0a005b;
		public static final int grgray=0x7f0a005c;
		public static final int half_white=0x7f0a005d;
		public static final int header=0x7f0a005e;
		public static final int help_button_view=0x7f0a005f;
		public static final int help_view=0x7f0a0060;
		public static final int honeydew=0x7f0a0061;
		public static final int hotpink=0x7f0a0062;
		public static final int hyperlink=0x7f0a0063;
		public static final int indianred=0x7f0a0064;
		public static final int indigo=0x7f0a0065;
		public static final int item_checked=0x7f0a0066;
		public static final int item_unchecked=0x7f0a0067;
		public static final int ivory=0x7f0a0068;
		public static final int khaki=0x7f0a0069;
		public static final int lavender=0x7f0a006a;
		public static final int lavenderblush=0x7f0a006b;
		public static final int lawngreen=0x7f0a006c;
		public static final int lemonchiffon=0x7f0a006d;
		public static final int light_black=0x7f0a006e;
		public static final int light_blue=0x7f0a006f;
		public static final int light_gray=0x7f0a0070;
		public static final int light_gray_1=0x7f0a0071;
		public static final int light_gray_2=0x7f0a0072;
		public static final int lightblue=0x7f0a0073;
		public static final int lightcoral=0x7f0a0074;
		public static final int lightcyan=0x7f0a0075;
		public static final int lightgoldenrodyellow=0x7f0a0076;
		public static final int lightgray=0x7f0a0077;
		public static final int lightgreen=0x7f0a0078;
		public static final int lightgrey=0x7f0a0079;
		public static final int lightpink=0x7f0a007a;
		public static final int lightsalmon=0x7f0a007b;
		public static final int lightseagreen=0x7f0a007c;
		public static final int lightskyblue=0x7f0a007d;
		public static final int lightslategray=0x7f0a007e;
		public static final int lightslategrey=0x7f0a007f;
		public static final int lightsteelblue=0x7f0a0080;
		public static final int lightyellow=0x7f0a0081;
		public static final int lime=0x7f0a0082;
		public static final int limegreen=0x7f0a0083;
		public static final int linen=0x7f0a0084;
		public static final int magenta=0x7f0a0085;
		public static final int maroon=0x7f0a0086;
		public static final int mediumaquamarine=0x7f0a0087;
		public static final int mediumblue=0x7f0a0088;
		public static final int mediumorchid=0x7f0a0089;
		public static final int mediumpurple=0x7f0a008a;
		public static final int mediumseagreen=0x7f0a008b;
		public static final int mediumslateblue=0x7f0a008c;
		public static final int mediumspringgreen=0x7f0a008d;
		public static final int mediumturquoise=0x7f0a008e;
		public static final int mediumvioletred=0x7f0a008f;
		public static final int midnightblue=0x7f0a0090;
		public static final int mintcream=0x7f0a0091;
		public static final int mistyrose=0x7f0a0092;
		public static final int moccasin=0x7f0a0093;
		public static final int navajowhite=0x7f0a0094;
		public static final int navy=0x7f0a0095;
		public static final int none_color=0x7f0a0096;
		public static final int oldlace=0x7f0a0097;
		public static final int olive=0x7f0a0098;
		public static final int olivedrab=0x7f0a0099;
		public static final int orange=0x7f0a009a;
		public static final int orangered=0x7f0a009b;
		public static final int orchid=0x7f0a009c;
		public static final int palegoldenrod=0x7f0a009d;
		public static final int palegreen=0x7f0a009e;
		public static final int paleturquoise=0x7f0a009f;
		public static final int palevioletred=0x7f0a00a0;
		public static final int papayawhip=0x7f0a00a1;
		public static final int peachpuff=0x7f0a00a2;
		public static final int peru=0x7f0a00a3;
		public static final int pink=0x7f0a00a4;
		public static final int plum=0x7f0a00a5;
		public static final int possible_result_points=0x7f0a00a6;
		public static final int powderblue=0x7f0a00a7;
		public static final int purple=0x7f0a00a8;
		public static final int red=0x7f0a00a9;
		public static final int red_1=0x7f0a00aa;
		public static final int result_image_border=0x7f0a00ab;
		public static final int result_minor_text=0x7f0a00ac;
		public static final int result_points=0x7f0a00ad;
		public static final int result_text=0x7f0a00ae;
		public static final int result_view=0x7f0a00af;
		public static final int rosybrown=0x7f0a00b0;
		public static final int royalblue=0x7f0a00b1;
		public static final int saddlebrown=0x7f0a00b2;
		public static final int salmon=0x7f0a00b3;
		public static final int sandybrown=0x7f0a00b4;
		public static final int sbc_header_text=0x7f0a00b5;
		public static final int sbc_header_view=0x7f0a00b6;
		public static final int sbc_layout_view=0x7f0a00b7;
		public static final int sbc_list_item=0x7f0a00b8;
		public static final int sbc_page_number_text=0x7f0a00b9;
		public static final int sbc_snippet_text=0x7f0a00ba;
		public static final int seagreen=0x7f0a00bb;
		public static final int seashell=0x7f0a00bc;
		public static final int settings_pressed=0x7f0a00bd;
		public static final int share_text=0x7f0a00be;
		public static final int share_view=0x7f0a00bf;
		public static final int sienna=0x7f0a00c0;
		public static final int silver=0x7f0a00c1;
		public static final int skyblue=0x7f0a00c2;
		public static final int slateblue=0x7f0a00c3;
		public static final int slategray=0x7f0a00c4;
		public static final int slategrey=0x7f0a00c5;
		public static final int snow=0x7f0a00c6;
		public static final int springgreen=0x7f0a00c7;
		public static final int status_text=0x7f0a00c8;
		public static final int status_view=0x7f0a00c9;
		public static final int steelblue=0x7f0a00ca;
		public static final int tan=0x7f0a00cb;
		public static final int teal=0x7f0a00cc;
		public static final int thistle=0x7f0a00cd;
		public static final int tomato=0x7f0a00ce;
		public static final int transparent=0x7f0a00cf;
		public static final int turquoise=0x7f0a00d0;
		public static final int umeng_fb_audo_dialog_bg=0x7f0a00d1;
		public static final int umeng_fb_background=0x7f0a00d2;
		public static final int umeng_fb_gray=0x7f0a00d3;
		public static final int umeng_fb_lightblue=0x7f0a00d4;
		public static final int umeng_fb_line=0x7f0a00d5;
		public static final int umeng_fb_secondary_text_light=0x7f0a00d6;
		public static final int umeng_fb_tab_bg_pressed=0x7f0a00d7;
		public static final int umeng_fb_white=0x7f0a00d8;
		public static final int umeng_socialize_color_group=0x7f0a00d9;
		public static final int umeng_socialize_comments_bg=0x7f0a00da;
		public static final int umeng_socialize_divider=0x7f0a00db;
		public static final int umeng_socialize_edit_bg=0x7f0a00dc;
		public static final int umeng_socialize_grid_divider_line=0x7f0a00dd;
		public static final int umeng_socialize_list_item_bgcolor=0x7f0a00de;
		public static final int umeng_socialize_list_item_textcolor=0x7f0a00df;
		public static final int umeng_socialize_text_friends_list=0x7f0a00e0;
		public static final int umeng_socialize_text_share_content=0x7f0a00e1;
		public static final int umeng_socialize_text_time=0x7f0a00e2;
		public static final int umeng_socialize_text_title=0x7f0a00e3;
		public static final int umeng_socialize_text_ucenter=0x7f0a00e4;
		public static final int umeng_socialize_ucenter_bg=0x7f0a00e5;
		public static final int viewfinder_frame=0x7f0a00e6;
		public static final int viewfinder_laser=0x7f0a00e7;
		public static final int viewfinder_mask=0x7f0a00e8;
		public static final int violet=0x7f0a00e9;
		public static final int whats_on_separator=0x7f0a00ea;
		public static final int wheat=0x7f0a00eb;
		public static final int white=0x7f0a00ec;
		public static final int whitesmoke=0x7f0a00ed;
		public static final int yellow=0x7f0a00ee;
		}
		public static final class attr {
		/**
		* 宽度比例,特指裁剪区域框
		*/
		public static final int aspectRatioX=0x7f010002;
		/**
		* 高度比例,特指裁剪区域框
		*/
		public static final int aspectRatioY=0x7f010003;
		/**
		* 分割线宽度
		*/
		public static final int dividerWidth=0x7f010005;
		public static final int fixAspectRatio=0x7f010001;
		/**
		* 裁剪区域参考线
		*/
		public static final int guidelines=0x7f010000;
		/**
		* 是否开启悬浮功能
		*/
		public static final int hasStickyHeaders=0x7f01000a;
		/**
		* The icon resource
		*/
		public static final int imageResource=0x7f010004;
		public static final int isDrawingListUnderStickyHeader=0x7f01000b;
		public static final int layoutManager=0x7f010006;
		public static final int reverseLayout=0x7f010008;
		public static final int spanCount=0x7f010007;
				public static final int stackFromEnd=0x7f010009;
		public static final int com_facebook_auxiliary_view_position=0x7f010010;
		public static final int com_facebook_confirm_logout=0x7f010012;
		public static final int com_facebook_foreground_color=0x7f01000c;
		public static final int com_facebook_horizontal_alignment=0x7f010011;
		public static final int com_facebook_is_cropped=0x7f010017;
		public static final int com_facebook_login_text=0x7f010013;
		public static final int com_facebook_logout_text=0x7f010014;
		public static final int com_facebook_object_id=0x7f01000d;
		public static final int com_facebook_object_type=0x7f01000e;
		public static final int com_facebook_preset_size=0x7f010016;
		public static final int com_facebook_style=0x7f01000f;
		public static final int com_facebook_tooltip_mode=0x7f010015;
	}
			public static final class array {
			public static final int umeng_fb_contact_key_array=0x7f080000;
			public static final int umeng_fb_contact_type_array=0x7f080001;
				public static final int umeng_fb_tabs_title=0x7f080002;
		}
					public static final class anim {
		public static final int alpha_scale_in=0x7f050000;
			public static final int alpha_scale_out=0x7f050001;
		/**
		* 底部 babies menu 隐藏的动画
		*/
			public static final int anim_babies_menu_hide=0x7f050002;
		/**
		* 底部 babies menu 显示的动画
		*/
		public static final int anim_babies_menu_show=0x7f050003;
		public static final int anim_in_bottom_to_top=0x7f050004;
			public static final int anim_in_left_to_right=0x7f050005;
		public static final int anim_in_right_to_left=0x7f050006;
		public static final int anim_irrow_rotate_down=0x7f050007;
		public static final int anim_irrow_rotate_up=0x7f050008;
		/**
		* 空动画
		*/
		public static final int anim_null=0x7f050009;
						public static final int anim_out_left_to_right=0x7f05000a;
			public static final int anim_out_right_to_left=0x7f05000b;
			public static final int anim_out_top_to_bottom=0x7f05000c;
		public static final int anim_rotate=0x7f05000d;
			public static final int bottomitem_in=0x7f05000e;
		public static final int btn_click_alpha_anim=0x7f05000f;
		public static final int btn_click_scale_anim=0x7f050010;
		public static final int refresh=0x7f050011;
		public static final int shake_umeng_socialize_cycle_5=0x7f050012;
		public static final int shake_umeng_socialize_dlg_alpha=0x7f050013;
		public static final int shake_umeng_socialize_dlg_scale=0x7f050014;
		public static final int shake_umeng_socialize_edit_anim=0x7f050015;
		public static final int shake_umeng_socialize_imageview_rotate=0x7f050016;
		public static final int shake_umeng_socialize_scrshot_dlg=0x7f050017;
			public static final int topitem_in=0x7f050018;
		public static final int umeng_fb_audio_play_anim=0x7f050019;
			public static final int umeng_fb_dialog_enter_anim=0x7f05001a;
		public static final int umeng_fb_dialog_exit_anim=0x7f05001b;
		public static final int umeng_socialize_fade_in=0x7f05001c;
		public static final int umeng_socialize_fade_out=0x7f05001d;
			public static final int umeng_socialize_shareboard_animation_in=0x7f05001e;
			public static final int umeng_socialize_shareboard_animation_out=0x7f05001f;
			public static final int umeng_socialize_slide_in_from_bottom=0x7f050020;
			public static final int umeng_socialize_slide_out_from_bottom=0x7f050021;
		public static final int voice_record_anim=0x7f050022;
		public static final int voice_wave_anim=0x7f050023;
	}
}
