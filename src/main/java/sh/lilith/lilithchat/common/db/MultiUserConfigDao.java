package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.pojo.MultiUserConfig;

public class MultiUserConfigDao {
	
	public static long getLastCommonMsgId(long userId){
		if(!Cache.isInitialized()){
			return -1;
		}
		List<MultiUserConfig> configs = new Select().from(MultiUserConfig.class)
				.where("userid=?", userId)
				.execute();
		if(configs != null && configs.size()==1){
			return configs.get(0).lastCommonMsgId;
		}
		return -1;
	}
	
	public static void insertLastCommonMsgId(final long userId, final long lastCommonMsgId){
		if(!Cache.isInitialized()){
			return;
		}
		BackgroundExecutor.runInDbThread(new Runnable(){

			@Override
			public void run() {
				MultiUserConfig config = new MultiUserConfig();
				config.userId = userId;
				config.lastCommonMsgId = lastCommonMsgId;
				config.save();	
			}
		});
	}
	
	public static void saveLastCommonMsgId(long userId, long commonMsgId){
		if(!Cache.isInitialized()){
			return;
		}
		try{
			long lastCommonMsgId = getLastCommonMsgId(userId);
			if(lastCommonMsgId == -1){
				insertLastCommonMsgId(userId, commonMsgId);
			}else{
				new Update(MultiUserConfig.class)
	               .set("last_common_msg_id=?", commonMsgId)
	               .where("userid=?", userId)
	               .execute();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
