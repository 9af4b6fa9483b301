/*
 * Keeps an in-memory list of contact items fetched from the chat API's blacklist endpoint for the
 * current user. fetch calls ChatApi, parses each entry with ContactItem.fromJson, drops nulls,
 * swaps the whole list in under the instance lock, then forwards the raw result to the optional
 * callback. setItems, copyItems and containsId also use that lock, so they see a whole list, never
 * one being built.
 */
package sh.lilith.lilithchat.b.items;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.pojo.ContactItem;
import sh.lilith.lilithchat.session.UserSession;

public class ItemRepository {

    /**
     * Null until a fetch returns a non-empty list or setItems is called.
     */
    private ArrayList<ContactItem> items;

    /**获取单例**/
    public static final ItemRepository getInstance(){
        return Holder.instance;
    }

    public ArrayList<ContactItem> getItems(){
        return items;
    }

    private void fetch(boolean forceRefresh, final ResponseCallback<JSONObject> callback){
        ChatApi.getBlacklistList(UserSession.getInstance().getUser().userId, !forceRefresh, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject data, boolean success, int retryCnt, int errCode, String errMsg) {
                // Items change only when errCode is 0 and the list is non-empty; an empty list
                // keeps the previous items.
                if(errCode == 0 && data.has("list")){
                    JSONArray list = data.optJSONArray("list");
                    if(list != null && list.length() > 0){
                        ArrayList<ContactItem> ret = new ArrayList<>();
                        ContactItem item = null;
                        for(int i=0;i<list.length();i++){
                            item = ContactItem.fromJson(list.optJSONObject(i));
                            if(item != null){
                                ret.add(item);
                            }
                        }
                        synchronized (ItemRepository.this) {
                            items = ret;
                        }
                    }
                    // Both branches pass the callback the same arguments unchanged.
                    if(callback != null) {
                        callback.onResult(data, success, retryCnt, errCode, errMsg);
                    }
                }else{
                    if(callback!=null){
                        callback.onResult(data, success, retryCnt, errCode, errMsg);
                    }
                }
            }
        });
    }

    public void refresh(boolean forceRefresh){
        refresh(forceRefresh, null);
    }

    public void refresh(boolean forceRefresh, final ResponseCallback<JSONObject> callback){
        fetch(forceRefresh, callback);
    }

    public void setItems(ArrayList<ContactItem> items) {
        synchronized (this) {
            // Copied so later changes to the caller's list do not reach this one.
            this.items = new ArrayList<>(items);
        }
    }

    public List<ContactItem> copyItems() {
        synchronized (this) {
            // Returns a copy, or null if nothing has been loaded.
            return items != null ? new ArrayList<>(items) : null;
        }
    }

    public boolean containsId(long id) {
        ArrayList<ContactItem> items;
        // This class replaces the list rather than editing it, so the snapshot can be iterated
        // outside the lock.
        synchronized (this) { items = this.items; }
        if (items == null)
            return false;

        for (ContactItem item : items)
            if (item.uid == id)
                return true;

        return false;
    }

    /**
     * Created on the first getInstance call.
     */
    private static class Holder {
        private static final ItemRepository instance = new ItemRepository();
    }
}
