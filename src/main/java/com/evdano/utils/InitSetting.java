/*
 * Supplies fixed lookup data for the UI: emoticon keys with their captions, emoticon drawables
 * loaded by key, and two forms of the school list. getFaceToName fills a shared map once and
 * returns that same instance afterwards. buildExpressionsList builds the same keys, "mr_100"
 * through "mr_182", from a counter and resolves each one to a drawable resource by reflection on
 * R.drawable, so the two agree only while both use the range 100 to 182. getSchoolList rebuilds
 * its list on every call and stores it in a public field, while the schoolNames and schoolIds
 * arrays hold a separate parallel pairing.
 */
package com.evdano.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evdano.dating.R;
import com.evdano.domian.SchoolInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitSetting {
	
	/**
	 * Filled lazily by getFaceToName and null until the first call; once it is non-null it is
	 * returned as is, so assigning it from outside replaces the whole table.
	 */
	public Map<String, String> drawableIdToFaceName = null;
	/**
	 * Parallel to schoolIds: the name at index i belongs to the id string at the same index, with
	 * 其他 at id "0". These arrays keep their own order, independent of the ids assigned in
	 * getSchoolList.
	 */
	public String schoolNames[] = {"其他","广东外语外贸大学","广东工业大学","华南理工大学","华南师范大学","中山大学","广州大学","广东药学院","广州中医药大学","星海音乐学院","广州美术学院","华南农业大学",
												"广东商学院","南方医科大学","广东金融学院","广东技术师范学院","广州医学院","暨南大学","广州体育学院","广东警官学院","仲恺农业工程学院"};
    public String schoolIds[] = {"0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20"};
	
	//存储的面部表情值和对应的文字
	public Map<String, String> getFaceToName() {

	    // The map is built only on the first call; later calls skip the puts and return the cached
	    // map, so edits made to the returned map persist across calls.
	    if (null == drawableIdToFaceName) 
	    {
	    	drawableIdToFaceName = new HashMap<String, String>();
	    	// Keys are the drawable resource names produced by buildExpressionsList (mr_ plus a
	    	// three-digit number), so a key added here needs a matching resource and a matching
	    	// loop bound there.
	    	drawableIdToFaceName.put("mr_100", "微笑");
	    	drawableIdToFaceName.put("mr_101", "可爱");
	    	drawableIdToFaceName.put("mr_102", "调皮");
	    	drawableIdToFaceName.put("mr_103", "呲牙");
	    	drawableIdToFaceName.put("mr_104", "偷笑");
	    	drawableIdToFaceName.put("mr_105", "大笑");
	    	drawableIdToFaceName.put("mr_106", "得意");
	    	drawableIdToFaceName.put("mr_107", "捂眼");
	    	drawableIdToFaceName.put("mr_108", "色咪咪");
	    	drawableIdToFaceName.put("mr_109", "财眼");
	    	drawableIdToFaceName.put("mr_110", "晕");
	    	drawableIdToFaceName.put("mr_111", "感动");
	    	drawableIdToFaceName.put("mr_112", "酷");
	    	drawableIdToFaceName.put("mr_113", "惊讶");
	    	drawableIdToFaceName.put("mr_114", "无语");
	    	drawableIdToFaceName.put("mr_115", "打鼾");
	    	drawableIdToFaceName.put("mr_116", "难过");
	    	drawableIdToFaceName.put("mr_117", "苦");
	    	drawableIdToFaceName.put("mr_118", "苦逼");
	    	drawableIdToFaceName.put("mr_119", "伤心");
	    	drawableIdToFaceName.put("mr_120", "折腾");
	    	drawableIdToFaceName.put("mr_121", "可怜");
	    	drawableIdToFaceName.put("mr_122", "流泪");
	    	drawableIdToFaceName.put("mr_123", "大哭");
	    	drawableIdToFaceName.put("mr_124", "狂哭");
	    	drawableIdToFaceName.put("mr_125", "黑线");
	    	drawableIdToFaceName.put("mr_126", "流汗");
	    	drawableIdToFaceName.put("mr_127", "暴汗");
	    	drawableIdToFaceName.put("mr_128", "惊恐");
	    	drawableIdToFaceName.put("mr_129", "尴尬");
	    	drawableIdToFaceName.put("mr_130", "愤怒");
	    	drawableIdToFaceName.put("mr_131", "怒骂");
	    	drawableIdToFaceName.put("mr_132", "闭嘴");
	    	drawableIdToFaceName.put("mr_133", "不理");
	    	drawableIdToFaceName.put("mr_134", "大便");
	    	drawableIdToFaceName.put("mr_135", "黑头");
	    	drawableIdToFaceName.put("mr_136", "鄙视");
	    	drawableIdToFaceName.put("mr_137", "藐视");
	    	drawableIdToFaceName.put("mr_138", "抠鼻");
	    	drawableIdToFaceName.put("mr_139", "害羞");
	    	drawableIdToFaceName.put("mr_140", "妩媚");
	    	drawableIdToFaceName.put("mr_141", "呕吐");
	    	drawableIdToFaceName.put("mr_142", "诡异");
	    	drawableIdToFaceName.put("mr_143", "心怀不轨");
	    	drawableIdToFaceName.put("mr_144", "鼻血");
	    	drawableIdToFaceName.put("mr_145", "敲打");
	    	drawableIdToFaceName.put("mr_146", "流涕");
	    	drawableIdToFaceName.put("mr_147", "嘘");
	    	drawableIdToFaceName.put("mr_148", "诧异");
	    	drawableIdToFaceName.put("mr_149", "不明白");
	    	drawableIdToFaceName.put("mr_150", "问号");
	    	drawableIdToFaceName.put("mr_151", "睡觉");
	    	drawableIdToFaceName.put("mr_152", "拜拜");
	    	drawableIdToFaceName.put("mr_153", "抱个");
	    	drawableIdToFaceName.put("mr_154", "抱抱");
	    	drawableIdToFaceName.put("mr_155", "亲亲");
	    	drawableIdToFaceName.put("mr_156", "手机");
	    	drawableIdToFaceName.put("mr_157", "西瓜");
	    	drawableIdToFaceName.put("mr_158", "骷髅");
	    	drawableIdToFaceName.put("mr_159", "猪");
	    	drawableIdToFaceName.put("mr_160", "足球");
	    	drawableIdToFaceName.put("mr_161", "月亮");
	    	drawableIdToFaceName.put("mr_162", "太阳");
	    	drawableIdToFaceName.put("mr_163", "闪电");
	    	drawableIdToFaceName.put("mr_164", "彩虹");
	    	drawableIdToFaceName.put("mr_165", "吻");
	    	drawableIdToFaceName.put("mr_166", "爱心");
	    	drawableIdToFaceName.put("mr_167", "心碎");
	    	drawableIdToFaceName.put("mr_168", "玫瑰");
	    	drawableIdToFaceName.put("mr_169", "凋花");
	    	drawableIdToFaceName.put("mr_170", "蛋糕");
	    	drawableIdToFaceName.put("mr_171", "棒棒糖");
	    	drawableIdToFaceName.put("mr_172", "米饭");
	    	drawableIdToFaceName.put("mr_173", "勾引");
	    	drawableIdToFaceName.put("mr_174", "好的");
	    	drawableIdToFaceName.put("mr_175", "胜利");
	    	drawableIdToFaceName.put("mr_176", "握手");
	    	drawableIdToFaceName.put("mr_177", "大拇指");
	    	drawableIdToFaceName.put("mr_178", "贬低");
	    	drawableIdToFaceName.put("mr_179", "咖啡");
	    	drawableIdToFaceName.put("mr_180", "红酒");
	    	drawableIdToFaceName.put("mr_181", "磨刀");
	    	drawableIdToFaceName.put("mr_182", "亮刀");
	    }
	    return drawableIdToFaceName;
	}
	
	 /**
	  * Returns one map per emoticon in key order from mr_100 to mr_182 (83 entries), each holding
	  * the resource name under "drawableId" and the loaded Drawable under "drawable"; the
	  * drawableId values match the keys of getFaceToName.
	  */
	 public List<Map<String, Object>> buildExpressionsList(Context context) {
        List<Map<String, Object>> li = new ArrayList<Map<String, Object>>();
        // Pads the counter to three digits: 100 gives "100" and the key "mr_100"; a number below
        // 100 would gain a leading zero, as in "mr_099".
        DecimalFormat df = new DecimalFormat("000");
        int index = 100 ;
        while (index <=182) {
            Map<String, Object> map = new HashMap<String, Object>();
            String drawableId = "mr_" + df.format(index ) ;
            Drawable drawable = null;
            int id = 0 ;
            try {
				// Reads the static int constant named drawableId from the generated R.drawable
				// class; because the field is static, the instance passed to getInt is ignored.
				id = R.drawable.class.getDeclaredField(drawableId).getInt(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
            // If the lookup threw, the exception was only printed, and id is still 0 when it
            // reaches getDrawable.
            drawable = context.getResources().getDrawable(id);
            map.put("drawableId", drawableId);
            map.put("drawable", drawable);
            li.add(map);
            index++;
        }
        return li;
    }
	
	/**
	 * Overwritten on every getSchoolList call, so it holds the most recently built list.
	 */
	public List<SchoolInfo> schoollist = null;
	public List<SchoolInfo> getSchoolList(){
		// A fresh list is made on each call, so callers that kept an earlier list do not see later
		// rebuilds.
		schoollist = new ArrayList<SchoolInfo>();
		
		// Position 0 is a prompt entry (选择学校) with id "0", not a real school; every entry's id
		// equals its list index, so get(10) has id "10".
		SchoolInfo s0 = new SchoolInfo();
		s0.id="0";
		s0.name = "选择学校";
		schoollist.add(s0);
		
		SchoolInfo s1 = new SchoolInfo();
		s1.id="1";
		s1.name = "广东外语外贸大学";
		schoollist.add(s1);
		
		SchoolInfo s2 = new SchoolInfo();
		s2.id="2";
		s2.name = "华南农业大学";
		schoollist.add(s2);
		
		SchoolInfo s3 = new SchoolInfo();
		s3.id="3";
		s3.name = "华南理工大学";
		schoollist.add(s3);
		
		SchoolInfo s4 = new SchoolInfo();
		s4.id="4";
		s4.name = "华南师范大学";
		schoollist.add(s4);
		
		SchoolInfo s5 = new SchoolInfo();
		s5.id="5";
		s5.name = "广东工业大学";
		schoollist.add(s5);
		
		SchoolInfo s6 = new SchoolInfo();
		s6.id="6";
		s6.name = "暨南大学";
		schoollist.add(s6);
		
		SchoolInfo s7 = new SchoolInfo();
		s7.id="7";
		s7.name = "中山大学";
		schoollist.add(s7);
		
		SchoolInfo s8 = new SchoolInfo();
		s8.id="8";
		s8.name = "南方医科大学";
		schoollist.add(s8);
		
		SchoolInfo s9 = new SchoolInfo();
		s9.id="9";
		s9.name = "广州大学";
		schoollist.add(s9);
		
		SchoolInfo s10 = new SchoolInfo();
		s10.id="10";
		s10.name = "广东商学院";	
		schoollist.add(s10);
		Log.e("schoollist.get(10).name=",schoollist.get(10).name);
		
		SchoolInfo s11 = new SchoolInfo();
		s11.id="11";
		s11.name = "广东技术师范学院";
		schoollist.add(s11);
		Log.e("schoollist.get(10).name2=",schoollist.get(10).name);
		
		SchoolInfo s12 = new SchoolInfo();
		s12.id="12";
		s12.name = "广州中医药大学";
		schoollist.add(s12);
		
		SchoolInfo s13 = new SchoolInfo();
		s13.id="13";
		s13.name = "广东药学院";
		schoollist.add(s13);
		
		SchoolInfo s14 = new SchoolInfo();
		s14.id="14";
		s14.name = "广东金融学院";
		schoollist.add(s14);
		
		SchoolInfo s15 = new SchoolInfo();
		s15.id="15";
		s15.name = "广州美术学院";
		schoollist.add(s15);
		
		SchoolInfo s16 = new SchoolInfo();
		s16.id="16";
		s16.name = "广州医学院";	
		schoollist.add(s16);
		
		SchoolInfo s17 = new SchoolInfo();
		s17.id="17";
		s17.name = "广东警官学院";
		schoollist.add(s17);
		
		SchoolInfo s18 = new SchoolInfo();
		s18.id="18";
		s18.name = "广州体育学院";
		schoollist.add(s18);
		
		SchoolInfo s19 = new SchoolInfo();
		s19.id="19";
		s19.name = "星海音乐学院";
		schoollist.add(s19);

        SchoolInfo s20=new SchoolInfo();
        s20.id="20";
        s20.name="仲恺农业工程学院";
        schoollist.add(s20);
		
		return schoollist;
	}
}
