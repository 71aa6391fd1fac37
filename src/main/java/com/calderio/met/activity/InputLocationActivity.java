/*
 * Lets the user pick the place shown with a new post. The list starts with
 * BaseApplication.modelList; typing in the search box asks for keyword suggestions, and clearing
 * it brings that list back. Results reach this screen only as EventBus events, so the activity is
 * registered from initView until onDestroy. Each handler checks whether the search box is empty,
 * so a late result of the other kind cannot replace what the user is looking at. A row tap or the
 * hide option posts the chosen text as a DeliverLocationDatasEvent and closes the screen.
 */
package com.calderio.met.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.adapter.LocationsInfoAdapter;
import com.calderio.met.baidumap.SuggestionSearchLocation;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.base.BaseApplication;
import com.calderio.met.event.DeliverLocationDatasEvent;
import com.calderio.met.event.NotifyLocationDatasLoadDoneEvent;
import com.calderio.met.event.NotifySearchLocationDatasLoadDoneEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.AddressModel;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择动态的位置
 * Lists the places near the last location fix; typing a keyword lists matching places instead.
 * The chosen place, or "不显示位置", goes back to NewDynamicActivity as a DeliverLocationDatasEvent.
 */
public class InputLocationActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private TextView tvBtn_back;
    private EditText et_searchLocation;
    private TextView tv_hideLocation;
    private ListView lv_locations;
    private LocationsInfoAdapter adapter;
    /**
     * Only the adapter's first list. updateDatas swaps in a new list each time, so this field is
     * not updated afterwards.
     */
    private List<AddressModel> locations = new ArrayList<AddressModel>();

    @Override
    public void initView() {
        super.initView();
        // Registration comes before setContentView because BaseActivity.onCreate calls initView
        // first, and events may arrive as soon as the screen exists.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_input_location);
        tvBtn_back = (TextView) findViewById(R.id.tvBtn_back);
        et_searchLocation = (EditText) findViewById(R.id.et_search_location);
        tv_hideLocation = (TextView) findViewById(R.id.tv_hide_location);
        lv_locations = (ListView) findViewById(R.id.lv_locations);
    }

    @Override
    public void initListener() {
        super.initListener();
        tvBtn_back.setOnClickListener(this);
        tv_hideLocation.setOnClickListener(this);
        lv_locations.setOnItemClickListener(this);
        et_searchLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, so each keystroke starts a new suggestion search.
                if (s.length() > 0) {
                    searchLocation(s.toString());
                } else {
                    // Clearing the box restores BaseApplication.modelList, not a list that came in
                    // through NotifyLocationDatasLoadDoneEvent.
                    showNearbyLocations(BaseApplication.modelList);
                }
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        // The adapter is created here, after initListener, but the text watcher can only fire on
        // user edits, which come later.
        adapter = new LocationsInfoAdapter(this, locations);
        lv_locations.setAdapter(adapter);
        showNearbyLocations(BaseApplication.modelList);
    }

    /**
     * The suggestion search is centred on the last fix, so it needs one.
     */
    private void searchLocation(String keyword) {
        // Both saved coordinates must be present. Otherwise the keyword is dropped after a toast,
        // and nothing repeats the search when a fix arrives, so the user has to type again.
        if (SharedPreferencedUtils.getString(mContext, "selfLat") == null
                || SharedPreferencedUtils.getString(mContext, "selfLng") == null) {
            ToastHelper.showToastSafe("正在定位,请稍后再搜索");
            return;
        }
        // This call returns nothing. Its rows reach the list only through the
        // NotifySearchLocationDatasLoadDoneEvent handler below.
        SuggestionSearchLocation.getSuggestLocationInstance().getSuggestionLocationListByStringName(keyword);
    }

    private void showNearbyLocations(List<AddressModel> nearby) {
        // CommonBaseAdater keeps whatever list it is given. The copy means that later changes to
        // the shared list do not silently change rows the adapter has already counted.
        adapter.updateDatas(new ArrayList<AddressModel>(nearby));
    }

    /**
     * 搜索结果, copied into a list of the adapter's own.
     */
    public void onEventMainThread(NotifySearchLocationDatasLoadDoneEvent event) {
        // A result that arrives after the box was cleared is dropped, so the restored nearby list
        // stays on screen.
        if (et_searchLocation.getText().length() > 0) {
            adapter.updateDatas(new ArrayList<AddressModel>(event.infoList));
        }
    }

    /**
     * 新定位后的周边位置
     */
    public void onEventMainThread(NotifyLocationDatasLoadDoneEvent event) {
        // Ignored while a keyword is typed. A null or empty list is also ignored, so the rows
        // already shown stay.
        if (et_searchLocation.getText().length() == 0 && event.infoList != null && event.infoList.size() > 0) {
            showNearbyLocations(event.infoList);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition reads the adapter's current list, so the row matches what is shown,
        // whether it came from a search or from the nearby list.
        AddressModel model = (AddressModel) parent.getItemAtPosition(position);
        deliverLocation(model.keyAdress);
    }

    private void deliverLocation(String address) {
        // The event is posted before finish, while this activity is still alive, so it reaches
        // subscribers registered at that moment.
        EventBus.getDefault().post(new DeliverLocationDatasEvent(address));
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvBtn_back:
                finish();
                break;
            case R.id.tv_hide_location:
                // Sends the text of R.string.disapperence in the place of an address.
                deliverLocation(UIUtils.getString(R.string.disapperence));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView.
        EventBus.getDefault().unregister(this);
    }
}
