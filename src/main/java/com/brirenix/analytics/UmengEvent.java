/*
 * A thin static layer over MobclickAgent.onEvent, passing MyApplication.getInstance() as the
 * context on every call. Events go out in three forms: a plain count, a count tagged with a type
 * attribute, or a number sent in the __ct__ attribute. The nested classes hold the event ids and
 * type values that callers across the app pass in as serviceId or typeName; T0Event, T1Event and
 * UserGroupTag define their own ids and use the same senders.
 */
package com.brirenix.analytics;

import com.brirenix.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UmengEvent {

	/**
	 * Values for the typeName argument, not event ids. They end up under the type attribute.
	 */
	public static class CountType{
		/**
		 * The share entries name the share target, for use as typeName with a share event id.
		 */
		public static final String ShareQQZone = "qq_zone";
		public static final String ShareSina = "sina";
		public static final String ShareQQ = "qq";
		public static final String ShareWeiXinCircle = "weixincircle";
		public static final String ShareWeiXin = "weixin";
		
		
		public static final String BigPhoto = "bigPhoto";
		public static final String Activity = "activity";
		public static final String CommonDiary = "common_diary";
		
		/**
		 * Further typeName values that name where an event came from, such as a page or menu.
		 */
		public static final String ActivityPage = "activity_page";
		/** 动态菜单上操作的来源 */
		public static final String DynamicMenu = "dynamic_menu";
		
		public static final String PhotoShare = "photo_share";

		public static final String ScanVideo = "scan_video";
		
	}
	/**
	 * @param serviceId 事件id
	 * @param duration 会出现在友盟的统计  ：some.get("__ct__") = xxx; 从而得到 平均用时 等信息
	 */
	public static void sendTimeData(String serviceId,long duration) {
		// The map holds only the __ct__ key. The number is sent as a decimal string, so 1500
		// becomes "1500".
		Map<String,String> map=new HashMap<String, String>();
		map.put("__ct__", duration+"");
		MobclickAgent.onEvent(MyApplication.getInstance(), serviceId, map);
	}
	

	public static void sendCountData(String serviceId) {
		// No attribute map is sent, so the event carries no breakdown, only how many times it
		// fired.
		MobclickAgent.onEvent(MyApplication.getInstance(), serviceId);
	}
	
	/**
	 * Fires count separate plain events, one onEvent call each. Zero or a negative count sends
	 * nothing, and a count of 5 makes five calls.
	 */
	public static void sendCountData(String serviceId, int count)
	{
		for (int i=0; i<count; i++)
			sendCountData(serviceId);
	}
	
	/**
	 * Sends one event whose type attribute is typeName. This is the form T0Event, T1Event and
	 * UserGroupTag use for labels such as T0, owner or a count bucket.
	 */
	public static void sendCountData(String serviceId, String typeName) {
		sendCountData(serviceId, typeName, 1);
	}
	
	/**
	 * @param serviceId 事件id
	 * @param typeName 如分享到微信
	 */
	private static void sendCountData(String serviceId, String typeName, int count) {
		// A new one-entry map is built on each call, keyed by type.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", typeName);
		MobclickAgent.onEvent(MyApplication.getInstance(), serviceId, map);  
	}
	
	/**
	 * Event ids for sendTimeData, whose number lands in __ct__. Some entries, such as
	 * HandSelectCount and UploadCountPerTime, are named for counts; their value is whatever number
	 * the caller passes, not necessarily a time.
	 */
	public static final class Time {
		public static final String PhotoThumbDownTime = "photo_thumb_down_time";
		public static final String PhotoBigDownTime = "photo_big_down_time";
		
		public static final String VideoDownTime = "video_down_time";
		public static final String VideoCoverDownTime = "video_cover_down_time";
		
		/**
		 * Upload and download timings have separate ids for photos, videos and video covers.
		 */
		public static final String PhotoUpTime = "photo_up_time";
		public static final String VideoUpTime = "video_up_time";
		public static final String VideoCoverUpTime = "video_cover_up_time";
		
		public static final String VideoCompressTime = "video_compress_time";
		
		public static final String DetectPhotoTime = "detect_photo_time";
		public static final String DetectVideoTime = "detect_video_time";
		public static final String OpenCameraTime = "open_camera_time";
		public static final String UploadCountPerTime = "upload_count_per_time";
		public static final String TakeCountPerUse = "take_count_per_use";
		/** 手动选择 每次使用多少张照片 */
		public static final String HandSelectCount = "hand_select_count";
		/** 手动选择照片 预览界面取消掉的平均每次数量 */
		public static final String AddPhotoDeselectCount = "add_photo_deselect_count";
		/** 拍摄视频的平均时长 */
		public static final String CaptureVideoTime = "capture_video_time";
		public static final String DetectCostTime = "detect_cost_time";
		
		public static final String save_voice_diary_duration= "save_voice_diary_duration";
	}
	
	/**
	 * Event ids for the sendCountData overloads. Ids whose names end in with_type, with_modle_id
	 * or similar are sent with a typeName carrying that detail.
	 */
	public static final class Count{
		public static final String TakePhotoCount = "take_photo_count";
		public static final String CaptureVideoCount = "capture_video_count";
		
		/** 拍视频时不同人脸类型的拍摄数 */
		public static final String capture_video_count_with_face_type = "capture_video_count_with_face_type";
		
		/**
		 * Success and failure counts have one id per media kind and direction, so photo and video
		 * upload and download are counted apart.
		 */
		public static final String UpPhotoCount = "up_photo_count";
		public static final String UpVideoCount = "up_video_count";
		public static final String DownFailPhotoCount = "down_fail_photo_count";
		public static final String DownFailVideoCount = "down_fail_video_count";
		public static final String UpFailPhotoCount = "up_fail_photo_count";
		public static final String UpFailVideoCount = "up_fail_video_count";
		public static final String TakeHdPhotoCount = "take_hd_photo_count";
		public static final String DetectBabyCount = "detect_baby_count";
		public static final String DetectPhotoBabyCount = "detect_photo_baby_count";
		public static final String DetectVideoBabyCount = "detect_video_baby_count";
		public static final String DeletePhotoCount = "delete_photo_count";
		public static final String DeleteVideoCount = "delete_video_count";
		public static final String VideoFileLengthError = "video_file_length_error";
		public static final String VideoWaitingCount = "video_waiting_count";
		
		/**
		 * Like and great clicks each have a matching cancel id.
		 */
		public static final String ClickGreatCount = "click_great_count";
		public static final String ClickLikeCount = "click_like_count";
		public static final String ClickLikeCancelCount = "click_like_cancel_count";
		public static final String ClickGreatCancelCount = "click_great_cancel_count";
		public static final String SharePhotoCount = "share_photo_count";
		
		public static final String AlbumCreateDiary = "album_create_diary";
		
		public static final String CreateDiaryCount = "create_diary_count";
		public static final String CommentCount = "comment_count";
		
		public static final String TimelineCommentCount = "timeline_comment_count";
		
		public static final String DeleteDiaryCount = "delete_diary_count";
		public static final String MissBabyTooCount = "miss_baby_too_count";
		public static final String InviteSentCount = "invite_sent_count";
		public static final String InviteFamilySentCount = "invite_family_sent_count";
		public static final String InviteCodeJoinCount = "invite_code_join_count";
		public static final String OpenInviteFamilyCount = "open_invite_family_count";
		public static final String OpenInviteViewCount = "open_invite_view_count";
		public static final String BlinkingDiaryEdit = "blinking_diary_edit";
		public static final String BlinkingDiaryEditGo = "blinking_diary_edit_go";
		public static final String blinking_diary_click_lvjing = "blinking_diary_click_lvjing";
		public static final String blinking_diary_click_pingtu = "blinking_diary_click_pingtu";
		public static final String blinking_diary_click_tiezhi = "blinking_diary_click_tiezhi";
		public static final String blinking_diary_save_with_filter = "blinking_diary_save_with_filter";
		public static final String capture_video_count_with_animate_type = "capture_video_count_with_animate_type";
		public static final String OpenShowBigPhoto = "open_show_big_photo";
		public static final String CommonDiaryCreateClick = "common_diary_create_click";
		public static final String SaveToSavedAlbum = "save_to_saved_album";
		
		/**
		 * Blinking diary saves and shares each have a plain id plus ids for a per-type and
		 * per-model breakdown. The breakdown value goes in typeName.
		 */
		public static final String CreateBlinkingDiaryCount = "create_blinking_diary_count";
		public static final String BlinkingDiarySaveWithType = "blinking_diary_save_with_type";
		public static final String BlinkingDiarySaveWithModleId = "blinking_diary_save_with_modle_id";
		
		public static final String BlinkingDiaryScanShare = "blinking_diary_scan_share";

		public static final String BlinkingDiaryScanShareIconClick = "blinking_diary_scan_share_icon_click";
		
		public static final String BlinkingDiaryShare = "blinking_diary_share";
		public static final String BlinkingDiaryShareWithType = "blinking_diary_share_with_type";
		public static final String BlinkingDiaryShareWithModleId = "blinking_diary_share_with_modle_id";
		public static final String BlinkingDiaryShareWithShareType = "blinking_diary_share_with_share_type";
		
		public static final String ShareVideoWithType = "share_video_with_type";
		public static final String OpenShareVideoWithType = "open_share_video_with_type";
		
		/**
		 * One id per discovery entry click.
		 */
		public static final String click_baby_spirit_button = "click_baby_spirit_button";
		public static final String click_discovery_miss = "click_discovery_miss";
		public static final String click_discovery_diary = "click_discovery_diary";
		public static final String click_discovery_music_story = "click_discovery_music_story";
		public static final String click_discovery_blinking_diary = "click_discovery_blinking_diary";
		
		public static final String click_music_story_save = "click_music_story_save";
		
		public static final String save_music_story_success = "save_music_story_success";
		
		// "草稿点击"
		public static final String open_story_edit = "open_story_edit";
		
		public static final String delete_story = "delete_story";
		
		/**
		 * Story shares are recorded under separate ids for music, photo count, system share and
		 * social channel.
		 */
		public static final String share_story_music = "share_story_music";
		public static final String share_story_photo_count = "share_story_photo_count";
		public static final String share_story_system = "share_story_system";
		public static final String share_story_social_channel = "share_story_social_channel";
		
		
		public static final String save_voice_diary_has_text= "save_voice_diary_has_text";
		
		public static final String voice_diary_edit_comeintype = "voice_diary_edit_comeintype";
		
		/** 评论回复其他用户统计 */
		public static final String comment_reply_count = "comment_reply_count";
	}
}
