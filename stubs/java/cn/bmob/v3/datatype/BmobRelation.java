// Stand-in for the Bmob Android SDK 3.x (not served by any registry): a relation change, sent as {"__op":"AddRelation"|"RemoveRelation","objects":[pointers]}.
package cn.bmob.v3.datatype;

import cn.bmob.v3.BmobObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存或更新时要添加(add)或移除(remove)的关联行，不是已加载的关联列表。
 */
public class BmobRelation {
    private String op = "AddRelation";
    private List<BmobPointer> objects = new ArrayList<BmobPointer>();

    public void add(BmobObject object) {
        op = "AddRelation";
        objects.add(new BmobPointer(object));
    }

    public void remove(BmobObject object) {
        op = "RemoveRelation";
        objects.add(new BmobPointer(object));
    }

    public JSONObject toJSON() throws JSONException {
        JSONArray pointers = new JSONArray();
        for (BmobPointer pointer : objects) {
            pointers.put(pointer.toJSON());
        }
        return new JSONObject().put("__op", op).put("objects", pointers);
    }
}
