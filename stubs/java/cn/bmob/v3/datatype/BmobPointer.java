// Stand-in for the Bmob Android SDK 3.x (not served by any registry): a pointer to a row, sent as {"__type":"Pointer","className","objectId"}.
package cn.bmob.v3.datatype;

import cn.bmob.v3.BmobObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指向某一行的指针，只用到表名和objectId。
 */
public class BmobPointer {
    private String className;
    private String objectId;

    public BmobPointer(BmobObject object) {
        className = object.getTableName();
        objectId = object.getObjectId();
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }
}
