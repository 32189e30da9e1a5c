/*
 * Shows a paged list of nearby users, fetched from a server on worker threads and handed back to
 * the UI thread through msgHandler. Every trigger (first load, refresh button, pull-to-refresh,
 * footer tap, scrolling to the end) sets isbusy and starts getMsgHandler on a new thread. That
 * thread calls getMan, parses the JSON into ManInfo objects appended to dataList, and posts a
 * Message. The handler gives the adapter a copy of dataList, updates the footer and clears isbusy.
 * PageNum, data_finish and dataList carry paging state between fetches, and refreshes reset them
 * to page 1. onCreate must run getToday before rows are built, because getAge reads today's date,
 * and findViewsById before init and setListener.
 */
package com.evdano.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.evdano.dating.ui.MyListView;
import com.evdano.domian.AsyncImageLoader;
import com.evdano.domian.ManInfo;
import com.evdano.utils.CommonFun;
import com.evdano.utils.DateHttp;
import com.evdano.utils.DateUtilsDef;
import com.evdano.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邂逅页面
 */
public class Neighbor extends Activity {
    /**
     * Application object holding the user's session, location, filter bounds and the app-wide maps
     * that fetched users are stored in.
     */
    private Dating myApp;
    /**
     * Fetch threads append to this list, and refreshes replace it with a new empty list; the
     * adapter is only handed copies of it.
     */
    private List<ManInfo> dataList;
    private MyListView Msglist;// 邂逅列表对象
    private View footerView;// 加载进度条的容器
    private TextView view_load_bar;
    private LinearLayout loading_progress;
    private ProgressDialog proDialog;
    /**
     * Today's date, set once by getToday; the month is 1-based, so it compares directly with the
     * month part of a birthday string.
     */
    private int now_year, now_month, now_day;
    private ImageButton btn_refresh;// 刷新按钮
    private int PageNum = 1;// 当前页数
    private boolean data_finish = false;// 本条件用于处理刷新列表和点其他按钮时的冲突,一次更新到了尽头，那么就没有再获取数据的必要了，没有这一条件加载更多和刷新列表会重复获取数据。
    /**
     * Set before any fetch thread starts and cleared only in msgHandler, so the guarded triggers
     * do not start a second fetch while one is pending.
     */
    private boolean isbusy = false;
    private ManAdapater adapater;

    /**
     * 用户适配器
     */
    private class ManAdapater extends BaseAdapter {
        private List<ManInfo> data = new ArrayList<ManInfo>();
        private AsyncImageLoader asyncImageLoader;

        /**
         * Replaces the reference rather than copying; the caller must then call
         * notifyDataSetChanged, as msgHandler does.
         */
        public void getData(List<ManInfo> getdata) {
            data = getdata;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call without using convertView, and null is returned
            // for a negative position or an empty list.
            View rowView = null;
            if (position < 0 || data.size() <= 0) {
                return rowView;
            }
            asyncImageLoader = new AsyncImageLoader();
            rowView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.man_item, null);
            ManHolder itemView = new ManHolder();
            itemView.icon = (ImageView) rowView.findViewById(R.id.icon);
            itemView.sex = (TextView) rowView.findViewById(R.id.sex);
            itemView.userName = (TextView) rowView.findViewById(R.id.user);
            itemView.school = (TextView) rowView.findViewById(R.id.school);
            itemView.age = (TextView) rowView.findViewById(R.id.age);
            itemView.distance = (TextView) rowView.findViewById(R.id.distance);
            itemView.time = (TextView) rowView.findViewById(R.id.time);
            final ManInfo item = data.get(position);
            if (item != null) {
                // The person id is kept as a String tag so listClickListener can read it from the
                // clicked view without asking the adapter.
                rowView.setTag(String.valueOf(item.man.personId));
                itemView.userName.setText(item.man.userName);
                itemView.school.setText(myApp.getSchoolName(item.school));
                // The text from twoDateDistance gets "前" (ago) appended.
                itemView.time.setText(new DateUtilsDef().twoDateDistance(item.man.loginTime, myApp)
                        + "前");
                itemView.age.setText(getAge(item.man.age));
                // The stored latitude and longitude strings are parsed with Double.valueOf, so a
                // non-numeric value throws NumberFormatException here.
                String distance = new CommonFun().GetDistance(myApp.myInfo.getLatitude(),
                        myApp.myInfo.getLongitude(), Double.valueOf(item.latitude),
                        Double.valueOf(item.longitude), myApp);
                itemView.distance.setText(distance);

                // A sex value other than "0" or "1" leaves the age label's background as the
                // layout defines it.
                if (item.man.sex.equals("0")) {// 女生
                    itemView.age.setBackgroundResource(R.drawable.bg_user_info_female);
                } else if (item.man.sex.equals("1")) {// 男生
                    itemView.age.setBackgroundResource(R.drawable.bg_user_info_male);
                }

                // When loadDrawable returns null, the default icon is shown and the callback sets
                // the bitmap it later supplies; a non-null result is shown at once.
                Bitmap cachedImage = asyncImageLoader.loadDrawable(item.man.userIcon, itemView.icon,
                        new AsyncImageLoader.ImageCallback() {
                            @Override
                            public void imageLoaded(Bitmap imageBitmap, ImageView imageView,
                                    String imageUrl) {
                                imageView.setImageBitmap(imageBitmap);
                            }
                        });
                if (cachedImage == null) {
                    itemView.icon.setImageResource(R.drawable.default_icon);
                } else {
                    itemView.icon.setImageBitmap(cachedImage);
                }
            }
            return rowView;
        }
    }

    /**
     * Groups the views of one row while getView fills them.
     */
    public class ManHolder {
        public TextView age, sex, distance, userName, time, school;
        public ImageView icon;
    }

    /**
     * getCount includes the footer, so "last visible == count - 1" means the footer is on screen;
     * the next page is then loaded unless all pages are in or a fetch is pending.
     */
    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {// 滑动刷新监听器
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if ((view.getLastVisiblePosition() == (view.getCount() - 1)) && !data_finish && !isbusy) {
                isbusy = true;
                Thread getMsgThread = new Thread(new getMsgHandler());
                getMsgThread.start();
            }
        }

        // Left empty, so loading starts only on scroll-state changes.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    };
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {// 列表点击监听器
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Views that carry no String tag, such as the footer, give null here and open nothing.
            String personId = (String) arg1.getTag();
            if (personId != null) {
                Intent intent = new Intent(Neighbor.this, Profile.class);
                intent.putExtra("personId", personId);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neighbor);
        myApp = (Dating) getApplication();
        getToday();
        findViewsById();
        init();
        setListener();
    }

    private void findViewsById() {
        btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
        Msglist = (MyListView) findViewById(R.id.Msglist);
        footerView = View.inflate(this, R.layout.listitem_loading_bar, null);
        view_load_bar = (TextView) footerView.findViewById(R.id.load_bar);
        loading_progress = (LinearLayout) footerView.findViewById(R.id.loading_progress);
    }

    private void setListener() {
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to page 1 with a new empty dataList, so the next result replaces the
                // rows. The old rows stay on screen until msgHandler copies in the new list.
                Log.i("btn_refresh", "in");
                if (isbusy)
                    return;
                isbusy = true;
                PageNum = 1;
                dataList = new ArrayList<ManInfo>();
                // The dialog is cancelable and is dismissed by msgHandler when the result arrives.
                proDialog = ProgressDialog.show(Neighbor.this, null, "正在加载，请稍后...", true, true);
                setHeaderProgress();
                Thread getMsgThread = new Thread(new getMsgHandler());
                getMsgThread.start();
            }
        });
        Msglist.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If a fetch is pending, the pull animation is ended at once. Otherwise the reset
                // and fetch wait 1000 ms on the UI thread, while isbusy already blocks other
                // triggers.
                if (!isbusy) {
                    isbusy = true;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            PageNum = 1;
                            dataList = new ArrayList<ManInfo>();
                            setHeaderProgress();
                            Thread getMsgThread = new Thread(new getMsgHandler());
                            getMsgThread.start();
                        }
                    }, 1000);
                } else {
                    Msglist.onRefreshComplete();
                }
            }
        });
        // Tapping the footer text loads the next page, with the same guards as scrolling.
        view_load_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!data_finish && !isbusy) {
                    isbusy = true;
                    setHeaderProgress();
                    Thread getMsgThread = new Thread(new getMsgHandler());
                    getMsgThread.start();
                }
            }
        });
    }

    private void init() {
        // isbusy is set before the first fetch so scroll or refresh events during it do not start
        // another.
        isbusy = true;
        initListContent();
        setHeaderProgress();
        Thread getMsgThread = new Thread(new getMsgHandler());
        getMsgThread.start();

    }

    /**
     * 发送获取数据请求
     * 
     * @return 服务器返回的数据，失败时为null
     */
    private JSONObject getMan() {
        // PageNum is read on the worker thread when the request is built, so it names the page
        // being asked for. A null result is treated by getMsgHandler as a network error.
        Map<String, String> parmas = new HashMap<String, String>();
        parmas.put("sessionid", myApp.myInfo.getSessionId());
        parmas.put("act", "list");
        parmas.put("uid", String.valueOf(myApp.myInfo.getUid()));
        parmas.put("PageNum", String.valueOf(PageNum));
        parmas.put("longitude", String.valueOf(myApp.myInfo.getLongitude()));
        parmas.put("latitude", String.valueOf(myApp.myInfo.getLatitude()));
        // Bounds of the user's filter area, sent along with the current position.
        parmas.put("fromLong", String.valueOf(myApp.myInfo.fromLong));// 筛选条件经度
        parmas.put("toLong", String.valueOf(myApp.myInfo.toLong));
        parmas.put("fromLat", String.valueOf(myApp.myInfo.fromLat));// 筛选条件纬度
        parmas.put("toLat", String.valueOf(myApp.myInfo.toLat));
        parmas.put("isNear", "1");
        return new DateHttp().simplePost("https://www.dating.example/dating/2_2_0/neighbor.php", parmas);
    }

    /**
     * 判断是否已经重复
     * 
     * @param f
     * @return 列表中已有相同用户时为true
     */
    private boolean isDataExist(ManInfo f) {
        boolean isDataExist = false;
        // Linear scan comparing int person ids; with n rows already loaded, each check costs n
        // comparisons.
        for (int j = 0; j < dataList.size(); j++) {
            if (dataList.get(j).man.personId == f.man.personId) {// 如果相同
                isDataExist = true;
                Log.e("isDataExist", "isDataExist = true");
                break;
            }
        }
        return isDataExist;
    }

    public void initListContent() {
        // Creates the list only on the first call; later refreshes replace it in the click
        // handlers.
        if (dataList == null) {
            dataList = new ArrayList<ManInfo>();
        }
        adapater = new ManAdapater();
        Msglist.setTipsRefreshingText("重新定位中，正在刷新...");
        // The footer is added before setAdapter so the list is built with it.
        Msglist.addFooterView(footerView, null, true);
        Msglist.setOnItemClickListener(listClickListener);
        Msglist.setOnScrollListener(listScrollListener);
        Msglist.setAdapter(adapater);
    }

    private void setHeaderProgress() {
        // Swaps the footer's tappable text for the spinner while a fetch runs.
        view_load_bar.setVisibility(View.GONE);
        loading_progress.setVisibility(View.VISIBLE);
    }

    private void setHeaderLoad() {
        // Restores the tappable text once a fetch has finished.
        view_load_bar.setVisibility(View.VISIBLE);
        loading_progress.setVisibility(View.GONE);
    }

    /**
     * Built as a field during construction on the UI thread, so handleMessage runs there and may
     * touch views.
     */
    Handler msgHandler = new Handler() {// 更新数据
        @Override
        public void handleMessage(Message msg) {
            if (proDialog != null && proDialog.isShowing()) {
                proDialog.dismiss();
            }
            // The footer goes when the last page is in, and comes back when a refresh finds more.
            if (data_finish) {
                Msglist.removeFooterView(footerView);
            } else if (Msglist.getFooterViewsCount() == 0) {
                Msglist.addFooterView(footerView, null, true);
            }
            // Result is true whenever ActionResult was true, even if msgnum was 0 or parsing
            // stopped part-way.
            boolean result = msg.getData().getBoolean("result");
            if (result) {
                // The adapter gets its own copy of dataList, so the fetch thread never changes the
                // rows it shows.
                adapater.getData(new ArrayList<ManInfo>(dataList));
                adapater.notifyDataSetChanged();
            } else {
                String err_reason = msg.getData().getString("err_reason");
                boolean isNetError = msg.getData().getBoolean("isNetError");
                if (isNetError) {
                    Toast.makeText(Neighbor.this, "网络不给力哦亲", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Neighbor.this, err_reason, Toast.LENGTH_SHORT).show();
                }
            }
            // Cleared after every result, success or failure, so the next trigger can fetch. The
            // footer is reset and the pull animation ended each time.
            isbusy = false;
            setHeaderLoad();
            Msglist.onRefreshComplete();
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on its own thread, reads and changes dataList, PageNum and data_finish, and reports
     * only through msgHandler.
     */
    class getMsgHandler implements Runnable {
        @Override
        public void run() {
            boolean postState = false;
            boolean isNetError = false;
            Bundle bundle = new Bundle();
            Message message = new Message();
            int msgnum = 0;
            // Kept when the response is null or has no "Reason".
            String reason = "网络不给力哦亲";
            JSONObject return_data = getMan();
            if (return_data != null) {
                try {
                    // A missing "Reason" jumps straight to the catch with postState still false,
                    // so the call is reported as a server error with the default text. A missing
                    // "msgnum" leaves postState true and msgnum 0.
                    reason = return_data.getString("Reason");
                    postState = return_data.getBoolean("ActionResult");
                    msgnum = return_data.getInt("msgnum");
                } catch (JSONException e) {
                    Log.e(toString(), "json exception");
                }
            } else {
                isNetError = true;
            }
            // A page with fewer than 10 users is taken as the last one: msgnum 7 sets data_finish
            // true, while msgnum 10 leaves it false. The handler reads it after the message
            // arrives.
            if (postState) {
                data_finish = true;
                if (msgnum >= 10)
                    data_finish = false;
                if (msgnum > 0) {
                    try {
                        JSONArray data = return_data.getJSONArray("msg");
                        if (data != null) {
                            // Example: with ids 1, 2, 3 loaded and a page of 2, 3, 4, 2, ids 2 and
                            // 3 are skipped, 4 is added, and the second 2 is added too, because
                            // checking has stopped.
                            boolean checkFlag = true;// 跳过开头已存在的重复数据，一旦出现新数据，之后的全部加入列表
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject data_item = data.getJSONObject(i);
                                ManInfo f = new ManInfo();
                                f.man.personId = data_item.getInt("mid");
                                f.man.userName = data_item.getString("user_name");
                                f.man.age = data_item.getString("birthday");
                                f.man.userIcon = data_item.getString("avatar_img");
                                f.man.loginTime = data_item.getString("logintime");
                                f.man.sex = data_item.getString("sex");
                                f.man.total_feed = data_item.getString("total_feed");
                                f.school = data_item.getString("schoolid");
                                f.longitude = data_item.getString("longitude");
                                f.latitude = data_item.getString("latitude");
                                f.emotion = data_item.getString("emotion");
                                f.hobby = data_item.getString("hobby");
                                f.job = data_item.getString("job");
                                f.oftenPlace = data_item.getString("oftenplace");
                                if (checkFlag && isDataExist(f)) {
                                    checkFlag = true;
                                } else {
                                    checkFlag = false;
                                }
                                if (!checkFlag) {
                                    dataList.add(f);
                                    // Also stored in the app-wide maps under the id string,
                                    // replacing any earlier entry for that user.
                                    myApp.appManData.put(String.valueOf(f.man.personId), f);
                                    myApp.appPersonData.put(String.valueOf(f.man.personId), f.man);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A bad field ends the loop; users added before it stay, and PageNum still
                        // advances below.
                        Log.e(toString(), e.toString());
                    }
                    // The page advances only when the server reported at least one user, so an
                    // empty page is asked for again next time.
                    PageNum++;// 页码+1
                }
                bundle.putBoolean("result", true);
            } else {
                bundle.putBoolean("result", false);
                bundle.putBoolean("isNetError", isNetError);
                bundle.putString("err_reason", reason);
            }
            message.setData(bundle);
            msgHandler.sendMessage(message);
        }
    }

    /**
     * Expects "year-month-day" with numeric parts. Example: a year difference of 20 with a birth
     * month of 5 and a current month of 3 gives 19, because the birthday has not yet come this
     * year.
     */
    private String getAge(String birthday) {
        int birth_year, birth_month, birth_day, age;
        try {
            String[] birth = birthday.split("-");
            birth_year = Integer.valueOf(birth[0]);
            birth_month = Integer.valueOf(birth[1]);
            birth_day = Integer.valueOf(birth[2]);
            age = now_year - birth_year;
            if ((birth_month > now_month)
                    || ((birth_month == now_month) && (birth_day > now_day)))
                age--;
            // A birth year later than the current year gives a negative age, and an empty string
            // is shown instead.
            if (age < 0) {
                Log.e("getAge age=", age + "岁");
                return "";
            }
        } catch (NumberFormatException e) {
            Log.e("getAge", "age error");
            return "";
        }
        return age + "岁";
    }

    private void getToday() {
        // Calendar.MONTH is 0-based, hence the +1 to match the birthday format.
        Calendar my_Calendar = Calendar.getInstance(Locale.CHINA);
        now_year = my_Calendar.get(Calendar.YEAR);
        now_month = my_Calendar.get(Calendar.MONTH) + 1;
        now_day = my_Calendar.get(Calendar.DATE);
    }

    /**
     * 每次进入activity时请求
     */
    @Override
    public void onResume() {
        Log.w("", "Activity1.OnResume()");
        super.onResume();
        // StatService's resume and pause calls are paired so page visits are tracked.
        StatService.onResume(this);
    }

    /**
     * 每次activity退出时请求
     */
    @Override
    public void onPause() {
        Log.w("", "Activity1.onPause()");
        super.onPause();
        StatService.onPause(this);
    }
}
