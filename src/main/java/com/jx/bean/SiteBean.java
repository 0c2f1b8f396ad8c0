package com.jx.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类描述：席位信息列表Bean
 */
public class SiteBean implements Serializable {


    private String userid;
    private String siteid;
    private String name;
    private String terminal;
    private String sitecode;

    private Boolean isCheck;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setSiteid(String siteid) {
        this.siteid = siteid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSitecode(String sitecode) {
        this.sitecode = sitecode;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getUserid() {
        return userid;
    }

    public String getSiteid() {
        return siteid;
    }

    public String getName() {
        return name;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getSitecode() {
        return sitecode;
    }

    public void setIsCheck(Boolean isCheck) {
        this.isCheck = isCheck;
    }

    public Boolean getIsCheck() {
        return isCheck;
    }


    /**
     * Flattens the JSON array into one bean per element of each entry's "terminal" array, copying
     * the entry's userid and sitecode onto each and giving each its element as terminal. Any parse
     * failure stops parsing, logs the error and returns what was built so far, so a malformed entry
     * yields a partial list and invalid input yields an empty one.
     */
    public static ArrayList<SiteBean> setSiteBean(String content) {
        ArrayList<SiteBean> siteBeanArrayList = new ArrayList<>();
        try {
            JSONArray ja = new JSONArray(content);
            for (int j = 0; j < ja.length(); j++) {
                JSONArray jsonArray = ja.getJSONObject(j).getJSONArray("terminal");
                JSONObject jsonTop = ja.getJSONObject(j);
                for (int i = 0; i < jsonArray.length(); i++) {
                    SiteBean bean = new SiteBean();
                    // Only beans from the first top-level entry start checked; all later entries
                    // start unchecked.
                    if (j == 0){
                        bean.setIsCheck(true);
                    }else {
                        bean.setIsCheck(false);
                    }


                    bean.setUserid(jsonTop.getString("userid"));
                    bean.setSiteid(jsonArray.getJSONObject(i).getString("st_id"));
                    bean.setName(jsonArray.getJSONObject(i).getString("scenic_name"));

                    bean.setSitecode(jsonTop.getString("sitecode"));
                    // The bean's own element of the entry's "terminal" array, as JSON text.
                    bean.setTerminal(jsonArray.getJSONObject(i).toString());

                    siteBeanArrayList.add(bean);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return siteBeanArrayList;
    }

}
