/*
 * Base fragment that builds a shared page shell. onCreateView inflates a frame that holds a
 * top-bar container and a content frame, and picks the toolbar class from the module root setting;
 * onViewCreated then inflates the layout from getLayoutId into the content frame. Subclasses fill
 * the bar through addBarLeft, addBarCenter and addBarRight, which also look up and wire known
 * widgets such as search, scan, title, tabs, share and weather. Child pages are swapped with
 * changeContent or switchContent, and the one last chosen is kept in fragment so activity and
 * permission results are forwarded to it. It also runs a loading dialog, an avatar refresh on
 * login broadcasts, an optional network-change receiver and trace hooks around lifecycle
 * callbacks.
 */
package com.android.jsbcmasterapp.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.activity.common.WebJSActivity;
import com.android.jsbcmasterapp.activity.search.SearchActivity;
import com.android.jsbcmasterapp.application.MyApplication;
import com.android.jsbcmasterapp.qrscan.zxing.android.CaptureActivity;
import com.android.jsbcmasterapp.service.RadioPlayService;
import com.android.jsbcmasterapp.utils.AppSettingConfig;
import com.android.jsbcmasterapp.utils.BarManager;
import com.android.jsbcmasterapp.utils.Configs;
import com.android.jsbcmasterapp.utils.InstanceOfUtils;
import com.android.jsbcmasterapp.utils.JsonUtils;
import com.android.jsbcmasterapp.utils.ModuleConfig;
import com.android.jsbcmasterapp.utils.SlideMenuCenterToolBar;
import com.android.jsbcmasterapp.utils.TabToolBar;
import com.android.jsbcmasterapp.utils.Utils;
import com.androidkun.xtablayout.XTabLayout;
import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;

import heweather.com.weathernetsdk.view.HeWeatherConfig;
import heweather.com.weathernetsdk.view.SynopticNetworkCustomView;

import java.util.List;

@Instrumented
public class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Set together with style through setModule; both stay empty strings until that is called.
     */
    public String moduleName = "";
    public String style = "";
    public LayoutInflater inflater;
    public ViewGroup container;
    public View view;
    public RelativeLayout linear_bar;
    public FrameLayout contentLayout;
    /**
     * Container id last passed to changeContent; the two-argument switchContent reuses it, so it
     * is 0 if changeContent was never called.
     */
    public int contentId;
    public BaseToolBar baseToolBar;
    public View head_rl_search;
    /**
     * Child page currently shown, updated by changeContent and switchContent; onActivityResult and
     * onRequestPermissionsResult forward to it instead of handling results here.
     */
    public Fragment fragment;
    public OnSlideMenuClickListener slideMenuClickListener;
    public MyApplication application;
    public XTabLayout tabs;
    public String root;
    public ImageView topbar_bg_img;
    protected TextView tv_circle;
    /**
     * When true, onViewCreated shows the topline view on KitKat and above and hides it below.
     */
    public boolean isNeedTopLine = true;
    private LinearLayout ll_slide_menu;
    Dialog dialog;
    //是否为首页
    public boolean is_home_fragment = false;
    //是否为tab模式或是slild中心模式
    public boolean is_tab_or_slidemenu = false;
    //是否需要高度设置
    public boolean is_need_height = true;
    /**
     * Local broadcast action that makes this fragment reload the user avatar through receiver.
     */
    public static final String USER_LOGIN_ACTION = "com.android.jsbcmasterapp.userlogin.action";

    protected <T extends View> T getView(View parent, int viewId) {
        return (T) parent.findViewById(viewId);
    }

    /**
     * The id must resolve to a view, since the listener is set on the lookup result without a null
     * check.
     */
    protected <T extends View> T getView(View parent, int viewId, View.OnClickListener listener) {
        T view = (T) parent.findViewById(viewId);
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * The id is stored even when the activity is finishing, so later switchContent calls still
     * target it. executePendingTransactions runs the replace at once, so the new child is attached
     * when this returns; commitAllowingStateLoss lets the commit go through after state has been
     * saved instead of throwing.
     */
    public void changeContent(Fragment fragment, int contentId) {
        this.contentId = contentId;
        if (!getActivity().isFinishing()) {
            this.fragment = fragment;
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().replace(contentId, fragment).commitAllowingStateLoss();
                getChildFragmentManager().executePendingTransactions();
            }
        }
    }

    public void switchContent(Fragment from, Fragment to) {
        switchContent(from, to, contentId);
    }

    /**
     * Switching to the fragment already shown does nothing. A target not yet added is added into
     * contentId and the old one only hidden, so both keep their state and later switches just
     * toggle visibility.
     */
    public void switchContent(Fragment from, Fragment to, int contentId) {
        if (!getActivity().isFinishing() && from != to) {
            this.fragment = to;
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (!to.isAdded()) {
                transaction.hide(from).add(contentId, to).commitAllowingStateLoss();
            } else {
                transaction.hide(from).show(to).commitAllowingStateLoss();
            }
        }
    }

    public void setModule(String moduleName, String style) {
        this.moduleName = moduleName;
        this.style = style;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Each lifecycle override starts its trace before the super call and ends it after, so the
        // traced span covers the framework work too.
        ActivityInfo.startTraceFragment(this.getClass().getName());
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        this.container = container;
        view = inflater.inflate(Res.getLayoutID("fragment_base"), container, false);
        contentLayout = view.findViewById(Res.getWidgetID("contentLayout"));
        linear_bar = view.findViewById(Res.getWidgetID("linear_bar"));
        topbar_bg_img = view.findViewById(Res.getWidgetID("topbar_bg_img"));
        view_line = view.findViewById(Res.getWidgetID("view_line"));
        // Read here, before initBaseBar, because initBaseBar picks the toolbar class from this
        // value.
        root = ModuleConfig.moduleBean.root;
        initBaseBar();
        // Below Android M any padding the layout gives the bar container is removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            linear_bar.setPadding(0, 0, 0, 0);
        }

        // The flags is_home_fragment, is_tab_or_slidemenu and is_need_height are read only here,
        // so they must be set before the view is created. A home page just shows the bar; a
        // non-home page in tab or slide-menu mode keeps the layout's own visibility; any other
        // page gets a 45dp bar, and a back button too when is_need_height is true.
        if (is_home_fragment) {
            linear_bar.setVisibility(View.VISIBLE);
        } else if (!is_tab_or_slidemenu) {
            if (!is_need_height) {
                linear_bar.setPadding(0, 0, 0, 0);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linear_bar.getLayoutParams();
                lp.height = Utils.dip2px(getActivity(), 45);
                linear_bar.setLayoutParams(lp);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linear_bar.getLayoutParams();
                    lp.height = Utils.dip2px(getActivity(), 45);
                    linear_bar.setLayoutParams(lp);
                }
                showBack();
            }
            linear_bar.setVisibility(View.VISIBLE);
        }
        ActivityInfo.endTraceFragment(this.getClass().getName());
        return view;
    }

    /**
     * Only the value "slidemenu" selects the slide-menu toolbar; "tab", null or any other value
     * falls back to the tab toolbar. The class must be set on BarManager before initTopBar asks it
     * for an instance.
     */
    private void initBaseBar() {
        if ("tab".equals(root)) {
            BarManager.getInstance().setaClass(TabToolBar.class);
        } else if ("slidemenu".equals(root)) {
            BarManager.getInstance().setaClass(SlideMenuCenterToolBar.class);
        } else {
            BarManager.getInstance().setaClass(TabToolBar.class);
        }

        initTopBar();
    }

    /**
     * Clears the bar container first so calling this again replaces the toolbar instead of
     * stacking a second one; if BarManager returns null the container stays empty and every addBar
     * call becomes a no-op.
     */
    public void initTopBar() {
        if (linear_bar != null) {
            linear_bar.removeAllViews();
            baseToolBar = BarManager.getInstance().getTopBar(getActivity());
            if (baseToolBar != null) {
                linear_bar.addView(baseToolBar);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final String className = getClass().getName();
        ActivityInfo.startOnViewCreated(getActivity(), className);
        super.onViewCreated(view, savedInstanceState);
        // Inflates the page layout straight into contentLayout, so the page's views live inside
        // the shell created in onCreateView.
        View.inflate(getActivity(), getLayoutId(), contentLayout);
        application = (MyApplication) getActivity().getApplication();
        // May be null; onResume checks it before use.
        playService = application.playService;
        initSlideTopBtn(view);
        if (isNeedTopLine) {
            View topline = view.findViewById(Res.getWidgetID("topline"));
            if (topline != null) {
                topline.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? View.GONE : View.VISIBLE);
            }
        }
        ActivityInfo.endOnViewCreated(getActivity(), className);
    }

    /**
     * Subclasses override this to supply their own page layout for the content frame.
     */
    protected int getLayoutId() {
        return R.layout.alert_dialog_menu_layout;
    }

    private ImageView image_user;
    public RadioPlayService playService;

    /**
     * Both the menu image and the avatar image must exist, otherwise it returns before registering
     * the login receiver and loading the avatar. The buttons are shown and wired only outside tab
     * mode and when is_need_height is true; they report position 0 for the menu and 1 for the
     * avatar to slideMenuClickListener.
     */
    private void initSlideTopBtn(View view) {
        final View image = getView(view, Res.getWidgetID("image_menu"));
        image_user = getView(view, Res.getWidgetID("image_user"));
        tv_circle = getView(view, Res.getWidgetID("tv_circle"));
        if (image == null || image_user == null) {
            return;
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(USER_LOGIN_ACTION));
        initUserPic();
        //如果是tab模式
        if ("tab".equals(AppSettingConfig.root)) {
            image.setVisibility(View.GONE);
            image_user.setVisibility(View.GONE);
        } else if (!is_need_height) {
            image.setVisibility(View.GONE);
            image_user.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            image_user.setVisibility(View.VISIBLE);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, BaseFragment.class);
                    slideMenuClick(0);

                }
            });

            image_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, BaseFragment.class);
                    slideMenuClick(1);

                }
            });
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initUserPic();
        }
    };

    /**
     * Reads the saved "user_photo" value; when JsonUtils.checkStringIsNull accepts it the image is
     * loaded through ImageLoader, otherwise the default person image is shown.
     */
    private void initUserPic() {
        if (image_user != null) {
            String path = Utils.obtainData(getActivity(), "user_photo", null);
            if (JsonUtils.checkStringIsNull(path)) {
                ImageLoader.getInstance().displayImage(path, image_user, MyApplication.initDisplayImageOptions(getActivity()));
            } else {
                image_user.setImageResource(Res.getMipMapID("person_default"));
            }
        }
    }

    /**
     * 页面右进
     */
    public void redirectTransition() {
        getActivity().overridePendingTransition(Res.getAnimID("right_slide_in"), 0);
    }

    /**
     * 页面左进
     */
    public void redirectLeftTransition() {
        getActivity().overridePendingTransition(Res.getAnimID("slide_in_from_left"), 0);
    }

    /**
     * Returns this fragment so the call can be chained where the fragment is built.
     */
    public Fragment setSlideMenuClickListener(OnSlideMenuClickListener slideMenuClickListener) {
        this.slideMenuClickListener = slideMenuClickListener;
        return this;
    }

    /**
     * Does nothing when no listener has been set.
     */
    public void slideMenuClick(int position) {
        if (slideMenuClickListener != null) {
            slideMenuClickListener.onSlideMenuClick(position);
        }
    }

    public interface OnSlideMenuClickListener {
        void onSlideMenuClick(int position);
    }

    public ImageView image_share;

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (isRegisterNetChangeReceiver) {
                getActivity().unregisterReceiver(netChangeReceiver);
            }

            if (image_user != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }
    }

    public void onShare(View view) {
    }

    /**
     * Pass an accumulation other than 1 on the first call to skip the root and reach only its
     * visible descendants; each recursive call passes 1 so every visible child at any depth
     * receives the result. The mask keeps the low 16 bits, the part the support library leaves for
     * the request code, e.g. 0x00020FAA becomes 0x0FAA, that is 4010.
     */
    public void handleResult(int accumulation, Fragment fragment, final int requestCode,
                             final int resultCode, final Intent data) {
        if (1 == accumulation) {
            fragment.onActivityResult(requestCode & 0x0000ffff, resultCode, data);
        }
        List<Fragment> fList = fragment.getChildFragmentManager().getFragments();
        if (fList != null) {
            for (Fragment f : fList) {
                if ((f != null) && (f.isVisible())) {
                    handleResult(1, f, requestCode, resultCode, data);
                }
            }
        }
    }

    public TextView tv_title;
    public ImageView image_icon_add;

    /**
     * The back button finishes the host activity rather than popping a fragment.
     */
    public void showBack() {
        if (baseToolBar != null) {
            baseToolBar.showBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, BaseFragment.class);
                    getActivity().finish();
                }
            });
        }
    }

    public void addBarLeft(View view) {
        if (baseToolBar != null) {
            baseToolBar.addBarView(0, view);
        }
    }

    /**
     * After adding the view, looks up the search box, scan button, title and tabs; each field ends
     * up null when the added view has no such widget.
     */
    public void addBarCenter(View view) {
        if (baseToolBar != null) {
            baseToolBar.addBarView(1, view);
        }
        initBigSearch();
        scan();
        initTitle();
        initTab();
    }

    /**
     * The weather widget is set up only when AppSettingConfig.root is "tab"; the other lookups run
     * in every mode.
     */
    public void addBarRight(View view) {
        if (baseToolBar != null) {
            baseToolBar.addBarView(2, view);
        }
        if (!TextUtils.isEmpty(AppSettingConfig.root) && AppSettingConfig.root.equals("tab")) {
            showWeather();
        }
        initMenuChoose();
        scan();
        initSmallSearch();
        initShare();
        initEdit();
    }

    public void repleaceBarLeft(View view) {
        if (baseToolBar != null) {
            baseToolBar.repleaceTopView(0, view);
        }
    }

    /**
     * Goes through addBarView, the same call addBarCenter uses, but without the widget lookups.
     */
    public void repleaceBarCenter(View view) {
        if (baseToolBar != null) {
            baseToolBar.addBarView(1, view);
        }
    }

    public void repleaceBarRight(View view) {
        if (baseToolBar != null) {
            baseToolBar.addBarView(2, view);
        }
    }

    public void standToolBarCenter() {
        if (baseToolBar != null) {
            baseToolBar.setStandCenter(true);
        }
    }

    public View view_line;
    public TextView tv_edit;
    public View sacn_img;

    /**
     * Shows the first comma-separated entry of the saved "hotsearch" value as the hint, e.g.
     * "news,sports" shows "news"; tapping opens the search screen with the right-slide animation.
     */
    private void initBigSearch() {
        head_rl_search = getView(baseToolBar, Res.getWidgetID("head_rl_search"));
        if (head_rl_search == null) {
            return;
        }
        TextView top_search_tv = getView(linear_bar, Res.getWidgetID("top_search_tv"));
        String hotsearch = Utils.obtainData(getActivity(), "hotsearch", null);
        if (JsonUtils.checkStringIsNull(hotsearch)) {
            String[] split = hotsearch.split(",");
            if (split != null && split.length > 0) {
                top_search_tv.setText(split[0]);
            }
        }
        head_rl_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, BaseFragment.class);
                startActivity(new Intent(getActivity(), SearchActivity.class));
                redirectTransition();
            }
        });
    }

    /**
     * Searches the whole fragment view rather than only the toolbar, so a scan button in the page
     * content is wired as well.
     */
    public void scan() {
        sacn_img = getView(view, Res.getWidgetID("sacn_img"));
        if (sacn_img == null) {
            return;
        }
        sacn_img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, BaseFragment.class);
                openQrScan();
            }
        });
    }

    /**
     * Request code 4011 goes to the permission check; the scanner starts with 4010 only when the
     * check reports the camera is allowed, and its result comes back through onActivityResult.
     */
    private void openQrScan() {
        if (MyApplication.checkPermession(getActivity(), Configs.PERMESSION_CAMERA, 4011)) {
            startActivityForResult(new Intent(getActivity(), CaptureActivity.class), 4010);
        }
    }

    private void initEdit() {
        tv_edit = getView(baseToolBar, Res.getWidgetID("tv_edit"));
    }

    private SynopticNetworkCustomView weather_view;

    /**
     * Any exception while setting up the widget is swallowed and the bar keeps what it has.
     */
    private void showWeather() {
        try {
            weather_view = getView(baseToolBar, Res.getWidgetID("weather_view"));
            if (weather_view == null) {
                return;
            }
            weather_view.setVisibility(View.VISIBLE);
            if (JsonUtils.checkStringIsNull(AppSettingConfig.weather)) {
                // Removes every "CN" from the configured location, e.g. "CN123" becomes "123", and
                // the result is used both to set up the widget and in the detail page URL.
                final String weather = AppSettingConfig.weather.replace("CN", "");

                HeWeatherConfig.init("YOUR_HEWEATHER_KEY", weather);
                weather_view.setViewGravity("left");
                weather_view.setViewType("vertical");
                weather_view.setViewStyle("black");
                weather_view.setViewTextColor(Color.BLACK);
                weather_view.setBackgroundColor(Color.TRANSPARENT);
                weather_view.show();
                weather_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, BaseFragment.class);
                        startActivity(new Intent(getActivity(), WebJSActivity.class).putExtra("url", "https://apip.weatherdt.com/sdk/weather.html?location=" + weather));
                        redirectTransition();
                    }
                });
            }

        } catch (Exception e) {
        }
    }

    private void initMenuChoose() {
        image_icon_add = getView(baseToolBar, Res.getWidgetID("image_icon_add"));
    }

    private void initTitle() {
        tv_title = getView(baseToolBar, Res.getWidgetID("tv_title"));
    }

    private void initTab() {
        tabs = getView(baseToolBar, Res.getWidgetID("tabs"));
    }

    private void initSmallSearch() {
        View iv_search = getView(baseToolBar, Res.getWidgetID("iv_search"));
        if (iv_search != null) {
            iv_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, BaseFragment.class);
                    startActivity(new Intent(getActivity(), SearchActivity.class));
                    redirectTransition();
                }
            });
        }
    }

    private void initShare() {
        image_share = getView(baseToolBar, Res.getWidgetID("image_share"));
    }

    public void showLoading(Context context, int rid, boolean isLoading) {
        showLoading(context, getString(rid), isLoading);
    }

    /**
     * A true call shows a new dialog and keeps only that one in the field; a false call dismisses
     * the stored dialog, ignores context and message, and clears the field.
     */
    public void showLoading(Context context, String message, boolean isLoading) {
        if (isLoading) {
            dialog = initDialog(context, message);
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * The dialog closes with the back key but not by touching outside it; subclasses can override
     * this to show a different dialog.
     */
    protected Dialog initDialog(Context context, String message) {
        ProgressDialog dialog = ProgressDialog.show(context, null, message);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void showLoading(Context context, int rid) {
        showLoading(context, getString(rid), true);
    }

    /**
     * Passing nulls works because the dismiss branch never reads context or message.
     */
    public void dismissLoading() {
        showLoading(null, null, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once a child page has been set, results go only to it and this fragment's own super
        // handling is skipped.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        ActivityInfo.startOnResumeFragment(getActivity(), this);
        super.onResume();
        try {
            if (playService != null) {
                // The check matches the host activity against that class name given as a string;
                // the flag on the play service is false there and true on every other screen.
                if (InstanceOfUtils.isInstanceOf(getActivity(), "com.android.jsbcmasterapp.audio.RadioPlayerFragment")) {
                    playService.isBroadcast = false;
                } else {
                    playService.isBroadcast = true;
                }
            }
        } catch (Exception e) {
        }
        ActivityInfo.endOnResumeFragment(getActivity(), this);
    }

    protected void closeDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Set by registerNetChangeReceiver so onDestroy unregisters only what was registered.
     */
    private boolean isRegisterNetChangeReceiver;
    BroadcastReceiver netChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            netChangeResult();
        }
    };

    /**
     * Registers on the host activity, so it must be called while attached; each matching broadcast
     * calls netChangeResult, which subclasses override.
     */
    public void registerNetChangeReceiver() {
        isRegisterNetChangeReceiver = true;
        getActivity().registerReceiver(netChangeReceiver, new IntentFilter("com.mainproject.netchange"));
    }

    public void netChangeResult() {
    }

    public void Destory() {
    }

    /**
     * Default hook returns true and does nothing else.
     */
    public boolean back() {
        return true;
    }

    public void onBackPress() {
    }

    public void hideNavBar(int visibility) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        final String className = getClass().getName();
        ActivityInfo.startOnActivityCreated(getActivity(), className);
        super.onActivityCreated(savedInstanceState);
        ActivityInfo.endOnActivityCreated(getActivity(), className);
    }

    @Override
    public void onClick(View v) {
        // Records the click for crash tracking only; subclasses add their own handling.
        CrashTrail.getInstance().onClickEventEnter(v, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getActivity(), this);
        super.onCreate(savedInstanceState);
        ActivityInfo.endCreateFragment(getActivity(), this);
    }

    @Override
    public void onDestroyView() {
        final String className = getClass().getName();
        ActivityInfo.startOnDestroyView(getActivity(), className);
        super.onDestroyView();
        ActivityInfo.endOnDestroyView(getActivity(), className);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        ActivityInfo.startOnHiddenChanged(getActivity(), this, hidden);
        super.onHiddenChanged(hidden);
        ActivityInfo.endOnHiddenChanged(getActivity(), this, hidden);
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseFragment(getActivity(), this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after the super call, unlike the start hooks that run before it.
        ActivityInfo.stopActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        ActivityInfo.startUserVisibleHint(getActivity(), this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        ActivityInfo.endUserVisibleHint(getActivity(), this, isVisibleToUser);
    }
}
