package sh.lilith.lilithchat.common.db;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.pojo.UserBasicInfo;

public class UserBasicInfoDao {
	
	public static void saveUserBasicInfo(UserBasicInfo userInfo){
		if(!Cache.isInitialized()){
			return;
		}
		String sql = "INSERT OR REPLACE INTO user_basic_info2 (user_id, nickname, avatar_url, title, badge_url, sub_title_list, avatar_frame_url, bubble_configs_json, vip_level, guild_json, timestamp) "
				+ "VALUES " + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		ActiveAndroid.execSQL(sql, new Object[] { userInfo.userId, userInfo.nickname, userInfo.avatarUrl,
				userInfo.title,userInfo.badgeUrl, userInfo.subTitleList, userInfo.avatarFrameUrl, userInfo.bubbleConfigsJSON, userInfo.vipLevel, userInfo.guildJSON, userInfo.timestamp });
	}
	
	public static UserBasicInfo loadUserBasicInfo(long userId){
		if(!Cache.isInitialized()){
			return null;
		}
		try{
			UserBasicInfo user = new Select().from(UserBasicInfo.class)
					 .where("user_id = ?", userId)
					 .orderBy("Id DESC")
					 .executeSingle();
			if(user != null){
				user.parseSubTitleList();
			}
			return user;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	public static List<UserBasicInfo> loadAllUserBasicInfo(){
		if(!Cache.isInitialized()){
			return new ArrayList<UserBasicInfo>();
		}
		List<UserBasicInfo> allInfo= new Select().from(UserBasicInfo.class)
                .orderBy("Id DESC")
                .execute();
		
		for(UserBasicInfo u : allInfo) {
			u.parseSubTitleList();
		}
		return allInfo;
	}

}
