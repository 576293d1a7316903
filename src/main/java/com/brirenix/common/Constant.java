/*
 * Holds only compile-time constants in nested static final classes that serve as namespaces:
 * broadcast actions, Intent and preference keys, upload field names, server base addresses and a
 * few int and boolean flags. There is no state and no method. Java copies such constant values
 * into each class that reads them, so a changed value reaches a caller only once that caller is
 * rebuilt too.
 */
package com.brirenix.common;

/**
 * String keys and broadcast actions, grouped by feature. Matching is done on the exact value, so
 * the mixed com.ralmeza and com.brirenix prefixes must stay as they are. Changing a value breaks
 * every sender, receiver or stored entry that uses the old text.
 */
public class Constant {
	
	/**
	 * action and data for diary;
	 *
	 */
	public static final class Diary {
		/**
		 * Shares the com.ralmeza.brirenix.diary prefix with the delete keys below. New diary keys
		 * should keep that prefix so they stay apart from other features' keys.
		 */
		public static final String SHOW_TIP = "com.ralmeza.brirenix.diary.show_tip";
	
		/**
		 * 删除闪烁笔记的广播
		 */
		public static final String ACTION_BLINKING_DIARY_DELETE = "com.ralmeza.brirenix.diary.action_diary_delete";
		public static final String DIARY_DELETE_ID = "com.ralmeza.brirenix.diary.diary_delete_id";
	}
	
	/**
	 * Two prefix styles appear here. The first four values start with com.brirenix.detect, and
	 * GET_HISTORY_DETECT_PHOTO onward use com.ralmeza.brirenix.detect. DETECT_NUM, SCAN_NUM and
	 * PHOTO_URL have no prefix at all.
	 */
	public static final class Detect {
		
		public static final String DETECT_ACTION = "com.brirenix.detect_action";
		
		public static final String BEGIN_DETECT = "com.brirenix.detect.begin";
		
		public static final String END_DETECT = "com.brirenix.detect.end";
		
		public static final String METHOD = "com.brirenix.detect.method";
		
		/**
		 * Unprefixed values are unique only among the other keys placed in the same bundle or
		 * store, so check for clashes before reusing these words elsewhere.
		 */
		public static final String DETECT_NUM = "detect_num";
		
		public static final String SCAN_NUM = "scan_num";
		
		public static final String GET_HISTORY_DETECT_PHOTO = "com.ralmeza.brirenix.detect.get_history_detect_photo";
		
		public static final String NOTIFY_WHEN_NO_DETECTED = "com.ralmeza.brirenix.detect.notify_when";
		
		public static final String DAILY_BABY_ID = "com.ralmeza.brirenix.detect.daily_baby_id";

		public static final String DAILY_MESSAGE = "com.ralmeza.brirenix.detect.daily_message";
		
		/**
		 * 上一次显示每天拍一张的时间
		 */
		public static final String LAST_SHOW_EVERY_DAT_TAKE_PHOTO = "com.ralmeza.brirenix.detect.last_show_every_day_take_photo";
		
		/**
		 * 传递照片路径的参数
		 */
		public static final String PHOTO_URL = "photo_url";
	}
	
	/**
	 * Action values here mix the com.ralmeza, com.brirenix and com.ralmeza.brirenix prefixes.
	 * Receivers match the full string, so none of them may be normalised.
	 */
	public static final class Upload {
		/**
		 * The three media-change actions are separate strings. An Android intent filter matches
		 * the action text exactly, so a filter for one never receives the others.
		 */
		public static final String ACTION_UPLOAD_MEDIA_CHANGE = "com.ralmeza.upload_media_change";
		public static final String ACTION_COOL_VIDEO_UPLOAD_MEDIA_CHANGE = "com.ralmeza.cool_video_upload_media_change";
		public static final String ACTION_UPLOAD_MEDIA_NOTIFY = "com.ralmeza.upload_media_notify";
		
		/**
		 * Photo and video deletion are separate actions, so a screen that must react to both has
		 * to register both.
		 */
		public static final String ACTION_PHOTO_DELETE = "com.brirenix.upload_photo_delete";
		public static final String ACTION_VIDEO_DELETE = "com.brirenix.upload_video_delete";
		/**
		 * Not the same action as UploadService.ACTION_NET_CHANGE; each text is matched on its own.
		 */
		public static final String ACTION_UPLOAD_NET_CHANGE = "com.ralmeza.brirenix.action_upload_net_change";
		
		public static final String ACTION_STOP_UPLOAD = "com.ralmeza.brirenix.upload.action_stop_upload";
		
		public static final String DELETE_PATH = "path_delete";
		public static final String UPLOAD_MULTI = "upload_multi";
		public static final String UPLOAD_TYPE = "upload_type";
		public static final String UPLOAD_PATH_LIST = "upload_path_list";
		
		
		
		/**
		 * Every upload field name starts with x:, and that prefix is part of the name, so it must
		 * stay when a field is added or renamed. The mixed-case part after it must also match
		 * exactly.
		 */
		public static final String KEY_FILE_MD5 = "x:fileMd5";
		public static final String KEY_FILE_END = "x:c_ext";
	    public static final String KEY_TPL_ID = "x:tplId";
	    public static final String KEY_LENGTH = "x:length";
		public static final String KEY_COORDINATE = "x:coordinate";
		public static final String KEY_LOCATION = "x:location";
		public static final String KEY_PHONE_MODEL = "x:model";
		public static final String KEY_OS_VERSION = "x:os";
		public static final String KEY_BABY_ID = "x:babyId";
		public static final String KEY_PARENT_ID = "x:parentId";
		public static final String KEY_USER_ID = "x:userId";
		public static final String KEY_PHOTO_ID = "x:photoId";
		public static final String KEY_RECORD_TIME = "x:recordTime";
		public static final String KEY_DIARY_ID = "x:diaryId";
		public static final String KEY_TYPE = "x:type";
		/**
		 * A separate name from KEY_FILE_MD5 even though both carry an MD5 label; the two texts
		 * name different fields.
		 */
		public static final String KEY_SOURCE_MD5 = "x:sourceMd5";
		
		
		/**
		 * 当前使用流量上传视频的状态
		 */
		public static final String VIDEO_UPLOAD_STATE = "com.ralmeza.brirenix.upload.video_upload_state";

	}
	
	public static final class UploadService {
		/**
		 * Shares no text with Upload.ACTION_UPLOAD_NET_CHANGE, so a broadcast sent under one
		 * action is not delivered to a filter for the other.
		 */
		public static final String ACTION_NET_CHANGE = "com.brirenix.network.change";
	}
	
	/**
	 * Field names here mix lower-case and upper-case styles. Only the values matter when an entry
	 * is stored or read.
	 */
	public static final class Guide {

		/**
		 * 内容引导步骤
		 */
		public static final String show_dynamc_timeline_nice = "com.brirenix.guide.timeline_nice";
		public static final String show_scan_album_nice = "com.brirenix.guide.scan_album_nice";
		/**
		 * record where to show taking photo guide
		 */
		public static final String show_take_photo = "com.brirenix.guide.take_photo_2";
		/**
		 * A counter key, like BLINKING_DIARY_OPEN_COUNT and MAIN_ACTIVITY_OPEN_COUNT further down.
		 * Its com.brirenix.guide prefix differs from the com.ralmeza.brirenix.guide prefix those
		 * two use.
		 */
		public static final String open_camera_count = "com.brirenix.guide.open_camera_count";
		/**
		 * if need to show the first taking photo guide
		 */
		public static final String first_capture_guide = "com.brirenix.guide.first_capture_guide";
		/**
		 * the first photo captured, wheather show the long press screen guide
		 */
		public static final String long_press_screen_capture = "com.brirenix.guide.long_press_screen_capture";
		/**
		 * The keys from the top of this group down to here use com.brirenix.guide; every key after
		 * it uses com.ralmeza.brirenix.guide.
		 */
		public static final String swing_switch_camera = "com.brirenix.guide.swing_switch_camera";
		
		/**
		 * 是否已经显示过上传时候跳出的添加照片提示框
		 */
		public static final String SHOW_GUIDE_ADD_PHOTO = "com.ralmeza.brirenix.guide.show_guide_add_photo";

		/**
		 * 闪烁日记打开到第几次显示提示框
		 */
		public static final String BLINKING_DIARY_OPEN_COUNT = "com.ralmeza.brirenix.guide.blinking_diary_open_count";
		/**
		 * MainActivity被打开后更新的到了第几次显示邀请家人的提示框
		 */
		public static final String MAIN_ACTIVITY_OPEN_COUNT = "com.ralmeza.brirenix.guide.main_activity_open_count";
		/**
		 * 邀请家人对话框下次弹出的阀值
		 */
		public static final String NEXT_PROMPT_COUNT = "com.ralmeza.brirenix.guide.next_prompt_count";
		/**
		 * 第一次使用日期
		 */
		public static final String FIRST_USE_DATE = "com.ralmeza.brirenix.guide.first_use_date";
		/**
		 * 首次打开邀请家人的引导过已打开过
		 */
		public static final String INVITE_FAMILY_OPENED = "com.ralmeza.brirenix.guide.invite_family_opened";
		/**
		 * 邀请家人 第二天提示一次
		 */
		public static final String THIRD_DAY_PROMPT = "com.ralmeza.brirenix.guide.third_day_prompt";
		/**
		 * 邀请家人 第三天提示一次
		 */
		public static final String FOURTH_DAY_PROMPT = "com.ralmeza.brirenix.guide.fourth_day_prompt";
		/**
		 * 是否已经使用过相机拍照传入动态
		 */
		public static final String IS_USER_CAMERA = "com.ralmeza.brirenix.guide.is_use_camera";
		/**
		 * 首次创建孩子展示引导邀请
		 */
		public static final String FIRST_CREATE_BABY = "com.ralmeza.brirenix.guide.first_create_baby";
		/**
		 * 首次打开创建孩子页面展示引导add photo
		 */
		public static final String FIRST_OPEN_ADD_PHOTO = "com.ralmeza.brirenix.guide.first_open_add_photo";
		/**
		 * 首次拍摄上传动态展示引导
		 */
		public static final String FIRST_UPLOAD_DYNAMIC_ADD_PHOTO = "com.ralmeza.brirenix.guide.first_upload_dynamic_add_photo";
		/**
		 * 是否主页一闪而逝的图片新版本曾上传完毕
		 */
		public static final String SHOW_FIRST_UPLOAD_MAIN = "com.ralmeza.brirenix.guide.show_first_upload_main";
		/**
		 * 是否已经显示了动态列表长按封面快速建相册的引导
		 */
		public static final String MAIN_ALBUM_PROMTED = "com.ralmeza.brirenix.guide.main_album_promted";
		/**
		 * 是否已经显示了动态列表列到相册列表显示引导
		 */
		public static final String MAIN_ALBUM_SCANED = "com.ralmeza.brirenix.guide.main_album_scaned";
		/**
		 * 是否已经打开过闪烁日记创建界面，自动生成日记
		 */
		public static final String GUIDE_BLINKING_DIARY_EDIT = "com.ralmeza.brirenix.guide.guide_blinking_diary_edit";
		
		/**
		 * 是否已经在添加相册页面上传过照片，上传之后在去建相册的时候要显示成_首次上传后新建相册_
		 */
		public static final String FIRST_UPLOAD = "com.ralmeza.brirenix.guide.first_upload";
		
		/**
		 * 是否首次创建相册，拍摄照片保存之后显示相册封面的引导
		 */
		public static final String NEW_CREATE_ALBUM = "com.ralmeza.brirenix.guide.new_create_album";
		
	}

	/**
	 * Holds both stored times and broadcast actions. The two relation-change actions carry the
	 * babies segment in their text even though they are declared here.
	 */
	public static final class Refresh {
		/**
		 * 下次刷新动态列表的时候要向上滚动到离顶部的时间 单位：毫秒
		 */
		public static final String MAIN_DYNAMIC_LAST_TOP_REFRESH_TIMILLIS = "com.ralmeza.brirenix.main_dynamic_last_top_refresh_timillis";
		/**
		 * 下次刷新相册列表的时候要向上滚动到离顶部的时间 单位：毫秒
		 */
		public static final String MAIN_ALBUM_LAST_TOP_REFRESH_TIMILLIS = "com.ralmeza.brirenix.main_album_last_top_refresh_timillis";
		
		
		/**
		 * 上一次刷新精选图片的时间
		 */
		public static final String CHOICE_LAST_REFRESH_TIME = "com.ralmeza.brirenix.choice_last_refresh_time";

		/**
		 * 上一次刷新日记的时间
		 */
		public static final String DIARY_LAST_REFRESH_TIME = "com.ralmeza.brirenix.diary_last_refresh_time";		
		
		/**
		 * 刷新日记，动态列表，引用动态的时间对象
		 */
		public static final String DIARY_DYNAMIC_REFRESH_TS = "com.ralmeza.brirenix.diary_dynamic_refresh_ts";
		
		/**
		 * 刷新发现菜单的时间
		 */
		public static final String DISCOVERY_MENU_REFRESH_TS = "com.ralmeza.brirenix.discovery_menu_refresh_ts";
		
		/**
		 * 刷新相册视频状态的广播
		 */
		public static final String ACTION_REFRESH_ALBUM_VIDEO_STATUS 		= "com.ralmeza.brirenix.refresh.action_refresh_album_video_status";
		
		/**
		 * 用于解决权限更改时通知的问题
		 */
		public static final String ACTION_RELATION_CHANGE="com.ralmeza.brirenix.babies.action_relation_change";
		/**
		 * Differs from ACTION_RELATION_CHANGE only by its _refresh ending, so the two are separate
		 * actions and a filter for one does not match the other.
		 */
		public static final String ACTION_RELATION_CHANGE_REFRESH="com.ralmeza.brirenix.babies.action_relation_change_refresh";
		
		/**
		 * 通知新建笔记刷新
		 */
		public static final String ACTION_CREATE_NEW_DIARY					= "com.ralmeza.brirenix.refresh.action_create_new_diary";
		
		/**
		 * 通知老人端新笔记
		 */
		public static final String ACTION_REMIND_NEW_DIARY					= "com.ralmeza.brirenix.refresh.action_remind_new_diary";
	}
	
	/**
	 * The value lacks the brirenix segment that most keys in this class carry, and it must be read
	 * with exactly this text.
	 */
	public static final class VerifyCode {
		/**
		 * 锁住验证码请求的时间，期间不允许再次发送验证码
		 */
		public static final String LOCK_VERIFY_CODE_TIME = "com.ralmeza.verifycode.lock_verify_code_time";
	}
	
	public static final class Version {
		
		/**
		 * 上一次检查版本的时间
		 */
		public static final String LAST_CHECK_VERSION_TIME = "com.ralmeza.brirenix.version.last_check_version_time";

		/**
		 * 获取最新版本号
		 */
		public static final String LASTEST_VERSION_CODE = "com.ralmeza.brirenix.version.lastest_version_code";
		
	}
	
	/**
	 * Album, Config and Babies each declare a LAST_REFRESH_TIME with different text, so code that
	 * uses more than one must name the enclosing class to get the right key.
	 */
	public static final class Album {
		
		/**
		 * 相册加载的进度广播
		 */
		public static final String ALBUM_PROGRESS_ACTION = "com.ralmeza.brirenix.album.album_progress_action";
		
		/**
		 * the baby id of the album refreshing
		 */
		public static final String ALBUM_PROGRESS_BABY_ID = "com.ralmeza.brirenix.album.album_progress_baby_id";
		
		/**
		 * 上一次刷新相册的时间
		 */
		public static final String LAST_REFRESH_TIME =						"com.ralmeza.brirenix.ablum.last_refresh_time";
	}
	
	/**
	 * Every key here except DEFAULT_CAMERA_STYLE starts with com.ralmeza.brirenix.config, so names
	 * repeated in other groups, such as LAST_REFRESH_TIME, do not clash.
	 */
	public static final class Config {
		
		/**
		 * 几秒钟刷新一次相册的封面
		 */
		public static final String PHOTO_BANNER_SPAN_SEC = "com.ralmeza.brirenix.config.photo_banner_span_sec";
		
		/**
		 * 广告页的几秒切换一次
		 */
		public static final String ACT_BANNER_SPAN_SEC = "com.ralmeza.brirenix.config.act_banner_span_sec";
		
		/**
		 * 提醒的间隔秒数
		 */
		public static final String REMIND_INTERVAL_SEC = "com.ralmeza.brirenix.config.remind_interval_sec";
		
		/**
		 * 刺激消费的广告物料是否打开 
		 */
		public static final String ACT_SWITCH_ON = "com.ralmeza.brirenix.config.act_switch_on";
		/**
		 * 活动入口刺激消费页面的url
		 */
		public static final String ACT_INDEX_URL = "com.ralmeza.brirenix.config.act_index_url";
		/**
		 * 刺激消费页面的活动切换间隔
		 */
		public static final String ACT_SCROLL_INTERVAL = "com.ralmeza.brirenix.config.act_scroll_interval";
		/**
		 * 广告条滚动页面获取marquee协议的接口间隔
		 */
		public static final String NOTICE_SCROLL_INTERVAL = "com.ralmeza.brirenix.config.notice_scroll_interval";
		
		/**
		 * 视频的大致时间/秒
		 */
		public static final String VIDEO_LENGTH_SEC = "com.ralmeza.brirenix.config.video_length_sec";
		/**
		 * 视频的码率设定
		 */
		public static final String VIDEO_BYTERATE = "com.ralmeza.brirenix.config.video_byterate";
		/**
		 * 更换孩子封面等更新操作的阀值，如果本地记录时间＋此值超过当前时间，那么就能刷新
		 */
		public static final String Blank_Countdown_Sec = "com.ralmeza.brirenix.config.blank_countdown_sec";

		/**
		 *  分享页面地址
		 */
		public static final String SHARE_FLOOR_PAGE = "com.ralmeza.brirenix.config.share_floor_page";
		
		/**
		 * 邀请更新跳转的网址
		 */
		public static final String INVITE_UPDATE_LINK = "com.ralmeza.brirenix.config.invite_update_link";
		
		/**
		 * 上一次刷新配置的时间
		 */
		public static final String LAST_REFRESH_TIME = "com.ralmeza.brirenix.config.last_refresh_time";
		
		/**
		 *  新手指引图片url，该值为空时，不展示新手指引
		 */
		public static final String new_hand_path = "com.ralmeza.brirenix.config.new_hand_path";
		
		/**
		 * 新拍摄照片的效果配置
		 */
		public static final String EFFECT_CONFIG = "com.ralmeza.brirenix.config.effect_config";
		
		/**
		 * 默认滤镜的名字
		 */
		public static final String DEFAULT_CAMERA_STYLE = "default_camera_cool_style";
		
		/**
		 * 最大视频缓存的阀值，超过这个值默认清除最老的缓存，单位是m
		 */
		public static final String VIDEO_CACHE_THRESHOLD = "com.ralmeza.brirenix.config.video_cache_threshold";
		
	}
	
	/**
	 * 服务器地址管理
	 *
	 */
	public static final class ServerHost {
		
		/**
		 * Base addresses over https, each ending without a trailing slash.
		 */
		public static final String host_deply = "https://api.kidsapp.example";
		
		/**
		 * Has the same form as host_deply, differing only in the first label, so switching hosts
		 * does not change any path appended to it.
		 */
		public static final String host_pre_deply = "https://beta.api.kidsapp.example";
		
		public static final String host_delevop = "https://dev.api.kidsapp.example";
		
	}
	
	public static final class AppInfo {
		
		/**
		 * 上一次记录的版本号
		 */
		public static final String Last_Version_Code = "com.ralmeza.brirenix.appinfo.last_version_code";
	}
	
	public static final class Destroy {
		
		/**
		 * 毁灭行动
		 */
		public static final String ACTION_DESTROY_ALL = "com.ralmeza.brirenix.destroy.action_destroy_all";
	}
	
	/**
	 * REMIND_CODE is not here; REQUEST_CODE_ADD_BABY is the only int in this group, and 6184 fits
	 * within the lower 16 bits that Android fragment request codes are limited to.
	 */
	public static final class Babies {
		/**
		 * 用于返回添加孩子的状态码
		 */
		public static final int REQUEST_CODE_ADD_BABY = 6184;
		
		/**
		 * The exit and info-change actions share the com.ralmeza.brirenix.babies prefix with the
		 * relation actions in Refresh.
		 */
		public static final String ACTION_EXIT_BABY = "com.ralmeza.brirenix.babies.action_exit_baby";
		
		public static final String ACTION_BABY_INFO_CHANGE = "com.ralmeza.brirenix.babies.action_baby_info_change";
		
		/**
		 * 另一个亲人推出家庭的广播
		 */
		public static final String ACTION_RELATIVE_DELETED = "com.ralmeza.brirenix.babies.action_relative_deleted";
		
		/**
		 * 上一次刷新孩子的时间
		 */
		public static final String LAST_REFRESH_TIME = "com.ralmeza.brirenix.babies.last_refresh_time";
	}
	
	/**
	 * Has the same simple name as com.brirenix.bean.Dynamic, which LikeAndComment imports. A class
	 * that uses both must write one of them with its outer-class or full name.
	 */
	public static final class Dynamic {
		
		public static final String TIMELINE_LIKES = "com.ralmeza.brirenix.dynamic.timeline_likes";
		
		public static final String TIMELINE_COMMENT = "com.ralmeza.brirenix.dynamic.timeline_comment";
		
		public static final String TIMELINE_ID = "com.ralmeza.brirenix.dynamic.timeline_id";
		
		public static final String FIRST_TIMELINE_ID = "com.ralmeza.brirenix.dynamic.first_timeline_id";
		
		public static final String ACTION_TIMELINE_COMMENT_CHANGE = "com.ralmeza.brirenix.dynamic.action_timeline_comment_change";

		/**
		 * 通知动态列表向上刷新到顶端位置的广播
		 */
		public static final String ACTION_TOP_REFRESH = "com.ralmeza.brirenix.dynamic.action_top_refresh";

		/**
		 * 存放发现菜单json的sp数据字段 
		 */
		public static final String DISCOVERY_MENU_JASON = "com.ralmeza.brirenix.dynamic.discovery_menu_jason_new";
	}
	
	public static final class PhotoDelete {
		
		/**
		 * 如果照片在详情页面删除，通知各个页面移除删除的照片
		 */
		public static final String ACTION_DELETE = "com.ralmeza.brirenix.photo_delete";
		
		/**
		 * Same field name as PhotoNice.DATA_PHOTO_ID but different text, delete_photo_id versus
		 * nice_photo_id, so the two cannot be swapped.
		 */
		public static final String DATA_PHOTO_ID = "delete_photo_id";

		/**
		 * 修改照片列表的广播
		 */
		public static final String MODIFY_PHOTOES = "com.ralmeza.brirenix.photodelete.modify_photoes";
	}
	
	public static final class PhotoNice {
		
		/**
		 * 点赞广播
		 */
		public static final String ACTION_NICE_SOCIAL = "com.ralmeza.brirenix.photo_nice_social";
		public static final String DATA_PHOTO_ID = "nice_photo_id";
	}
	
	public static final class Remind {
		/**
		 * Uses the com.ralmeza.remind prefix with no brirenix segment, as VerifyCode does.
		 */
		public static final String RECEIVE_NEW_MESSAGE = "com.ralmeza.remind.receive_new_message";
	}
	
	public static final class MusicStory {
		/**
		 * MUSIC_MIN and MUSIC_MAX are unprefixed, unlike MUSIC_STORY_SUCCESS below them, so they
		 * are unique only among keys used alongside them.
		 */
		public static final String MUSIC_MIN = "music_min";
		public static final String MUSIC_MAX = "music_max";
		public static final String MUSIC_STORY_SUCCESS = "com.ralmeza.brirenix.music_story.music_story_success";
	}
	
	public static final class Log {
		
	}
	
	/**
	 * Both flags are fixed booleans, so code guarded by isDebug stays off at run time for as long
	 * as the value is false.
	 */
	public static final class Debug {
		
		/**
		 * open the debug models
		 */
		public static final boolean isDebug = false;
		
		/**
		 * close the umeng caughtExceptions
		 */
		public static final boolean CloseUmengCaughtExceptions = true;
		
	}
	
	/**
	 * The field name is in lower camel case, but only the all-lower-case text is used as the key.
	 */
	public static final class ClearMemory {
		public static final String LastComputeTime = "com.ralmeza.brirenix.clearmemory.last_compute_time";
	}
}
