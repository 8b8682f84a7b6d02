package com.baidu.xray.agent.instrument;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.cache.ApmDataCache;
import com.baidu.xray.agent.trace.ControlEvent;
import com.baidu.xray.agent.util.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class XrayTraceInstrument {

    private static long startClickTime = 0;
    private static ControlEvent mTraceInfo;
    private static long startActivityLifeTime = 0;
    private static long startFragmentLifeTime;
    private static long onCreateTime = 0;
    private static long reportedCreateTime = 0;
    private static boolean isSaved = false;
    //最近一次滚动的位置信息
    private static int mFirstVisibleItem, mVisibleItemCount, mTotalItemCount;

    /**
     * EditText的TextWatcher的初始化检查支持
     */
    private static List<WeakReference<MyTextWatcher>> myTextWatchers
            = new ArrayList<>();
    private static boolean firstActivityFlag = true;
    private static String enterMethod = null;
    private static String lastExit = null;
    private static String curActLifecycleId = "";

    public static void enterActivityLifecycleMethod(Object target, String method) {

        if (method.equals("onCreate") || method.equals("onRestart")) {
            onCreateTime = System.currentTimeMillis();
        }
        //Create temporary variable
        String targetMethod = target.toString() + method;
        if (enterMethod == null) {// Normal logic execution here
            enterMethod = targetMethod;
            lastExit = null;
        } else {
            if (enterMethod.equals(targetMethod)){// If duplicate entry to perform a repeat operation
                Logger.debug(targetMethod + " repeat from baseObj");
                return;
            }
        }

        startActivityLifeTime = System.currentTimeMillis();
        curActLifecycleId = ControlEvent.lastEvent = UUID.randomUUID().toString();
        Logger.debug("[" + System.currentTimeMillis() + "]enterActivityLifecycleMethod");
        Logger.debug("target: " + target);
        Logger.debug("target instanceof Activity: " + (target instanceof Activity));
        Logger.debug("method: " + method);
    }

    public static void exitActivityLifecycleMethod(final Object target, final String method) {


        try {
            final String curPage = target.toString();// Get current page
            if (method.equals("onResume")){
                if(reportedCreateTime != onCreateTime && onCreateTime != 0){
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public final boolean queueIdle() {
                            if(reportedCreateTime != onCreateTime){
                                Logger.info("onCreate -> idle : " + (System.currentTimeMillis() - onCreateTime));
                                ControlEvent activityCreatingEvent = new ControlEvent();
                                activityCreatingEvent.setSessionId(curActLifecycleId);
                                activityCreatingEvent.setEventTime(startActivityLifeTime);
                                activityCreatingEvent.setPage(formatCurPage(curPage));
                                activityCreatingEvent.setDuration(System.currentTimeMillis() - onCreateTime);
                                activityCreatingEvent.setEventType("activityDisplayTime");
                                activityCreatingEvent.setControlId("");
                                activityCreatingEvent.setExtra("");
                                activityCreatingEvent.setDescription("");
                                if(!isSaved){
                                    ApmDataCache.insertCache(activityCreatingEvent, "ir");
                                    isSaved = true;
                                }
                                reportedCreateTime = onCreateTime;
                            }
                            return false;
                        }
                    });
                }
            }

            if(method.equals("onPause") || method.equals("onDestroy")){
                isSaved = false;
            }

            String targetMethod = target.toString() + method;
            if (targetMethod.equals(lastExit)) {// Whether to leave to enter once
                Logger.debug(targetMethod + " repeat from baseObj");
                return;
            } else {
                lastExit = targetMethod;
                enterMethod = null;
            }

            Logger.debug("[" + System.currentTimeMillis() + "]exitActivityLifecycleMethod");
            Logger.debug("target: " + target);
            Logger.debug("method: " + method);

            ControlEvent event = new ControlEvent();
            event.setSessionId(curActLifecycleId);
            event.setEventTime(startActivityLifeTime);
            event.setPage(formatCurPage(target.toString()));
            event.setDuration(System.currentTimeMillis() - startActivityLifeTime);
            event.setEventType(method);
            event.setControlId("");
            event.setExtra("");
            event.setDescription("");
            ApmDataCache.insertCache(event, "ir");
        } catch (Exception e) {
            Logger.error("exitActivityLifecycleMethod error!", e);
        }
 }

    /**
     * 输入监听：EditText的原始TextWatcher会被包装为MyTextWatcher，其它类型通过反射调用
     *
     * @param target           EditText或其它类型的实例
     * @param inputTextWatcher 原始的TextWatcher
     */
    public static void addTextChangedListener(Object target, TextWatcher inputTextWatcher) {
        if (target != null && target instanceof EditText && !(inputTextWatcher instanceof MyTextWatcher)) {
            if (initialized(target, inputTextWatcher)) {
                ((EditText) target).addTextChangedListener(getMyTextWatcher(target, inputTextWatcher));
            } else {
                MyTextWatcher myTextWatcher = new MyTextWatcher(target, inputTextWatcher);
                myTextWatchers.add(new WeakReference<>(myTextWatcher));
                ((EditText) target).addTextChangedListener(myTextWatcher);
            }
        } else if (target != null) {
            try {
                Method method = target.getClass().getMethod("addTextChangedListener", TextWatcher.class);
                method.setAccessible(true);
                method.invoke(target, inputTextWatcher);
            } catch (Exception e) {
                Logger.error("addTextChangedListener error!", e);
            }
        }
    }

    public static void removeTextChangedListener(Object target, TextWatcher inputTextWatcher) {
        if (target != null && target instanceof EditText && !(inputTextWatcher instanceof MyTextWatcher)
                && initialized(target, inputTextWatcher)) {
            ((EditText) target).removeTextChangedListener(getMyTextWatcher(target, inputTextWatcher));
        } else if (target != null) {
            try {
                Method method = target.getClass().getMethod("removeTextChangedListener", TextWatcher.class);
                method.setAccessible(true);
                method.invoke(target, inputTextWatcher);
            } catch (Exception e) {
                Logger.error("removeTextChangedListener error!", e);
            }
        }
    }

    private static MyTextWatcher getMyTextWatcher(Object et, TextWatcher watcher) {
        if (watcher != null) {
            for (WeakReference<MyTextWatcher> item : myTextWatchers) {
                if (item.get() != null
                        && watcher == item.get().impl && et == item.get().et) {
                    return item.get();
                }
            }
        }
        return null;
    }

    private static boolean initialized(Object et, TextWatcher watcher) {
        if (watcher != null) {
            for (WeakReference<MyTextWatcher> item : myTextWatchers) {
                if (item.get() != null
                        && watcher == item.get().impl && et == item.get().et) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 记录attachBaseContext的时间，作为冷启动时间的起点
     */
    public static void enterAttachBaseContext() {
      AgentConfig.appStartTime = System.currentTimeMillis();
        Logger.debug("enterAttachBaseContext");
    }

    /**
     * 对onKeyDown方法进行进入部分埋点
     */
    public static void enterOnKeyDown(Object target, int keyCode, KeyEvent event) {
        try {
            startClickTime = System.currentTimeMillis();
            ControlEvent.lastEvent = UUID.randomUUID().toString();
            Logger.debug("[" + System.currentTimeMillis() + "]enterOnKeyDown");
            Logger.debug("target: " + target);
            Logger.debug("target instanceof Activity: " + (target instanceof Activity));
            Logger.debug("keyCode: " + keyCode);
            Logger.debug("event: " + event);

            mTraceInfo = new ControlEvent();
            mTraceInfo.setSessionId(ControlEvent.lastEvent);
            mTraceInfo.setEventTime(startClickTime);
            mTraceInfo.setPage(formatCurPage(target.toString()));
            mTraceInfo.setEventType("Physical Button");
            mTraceInfo.setIndex(event.getKeyCode());
            mTraceInfo.setControlId("KeyEvent(keyCode=" + event.getKeyCode() + ")");
            mTraceInfo.setExtra("");
            mTraceInfo.setDescription("(" + event.toString() + ")");
        } catch (Exception e) {
            Logger.error("enterOnKeyDown error!", e);
        }
    }

    public static void exitOnKeyDown() {
        try {
            mTraceInfo.setDuration(System.currentTimeMillis() - startClickTime);
            ApmDataCache.insertCache(mTraceInfo, "ir");
        } catch (Exception e) {
            Logger.error("exitOnKeyDown error!", e);
        }
    }

    /**
     * 对Fragment的生命周期方法进行进入部分埋点
     */
    public static void enterFragmentLifecycleMethod(Object target, String method) {
        try {
            //Create temporary variable
            String targetMethod = target.toString() + method;
            if (enterMethod == null) {// Normal logic execution here
                enterMethod = targetMethod;
                lastExit = null;
            } else {
                if (enterMethod.equals(targetMethod)){// If duplicate entry to perform a repeat operation
                    Logger.debug(targetMethod + " repeat from baseObj");
                    return;
                }
            }
            startFragmentLifeTime = System.currentTimeMillis();
            ControlEvent.lastEvent = UUID.randomUUID().toString();
        } catch (Exception e) {
            Logger.error("enterFragmentLifecycleMethod error!", e);
        }
}

    public static void exitFragmentLifecycleMethod(Object target, String method) {
        try {
            String targetMethod = target.toString() + method;
            if (targetMethod.equals(lastExit)) {// Whether to leave to enter once
                Logger.debug(targetMethod + " repeat from baseObj");
                return;
            } else {
                lastExit = targetMethod;
                enterMethod = null;
            }
            Logger.debug("[" + System.currentTimeMillis() + "]exitFragmentLifecycleMethod");
            Logger.debug("target: " + target);
            Logger.debug("method: " + method);

            ControlEvent event = new ControlEvent();
            event.setSessionId(ControlEvent.lastEvent);
            event.setEventTime(startFragmentLifeTime);
            event.setPage(formatCurPage(target.toString()));
            event.setDuration(System.currentTimeMillis() - startFragmentLifeTime);
            event.setEventType(method);
            event.setControlId("");
            event.setExtra("");
            event.setDescription("");
            ApmDataCache.insertCache(event, "ir");
        } catch (Exception e) {
            Logger.error("exitFragmentLifecycleMethod error!", e);
        }
    }

    public static void enterOnWindowFocusChanged(Object target, boolean focus) {
        try {
            Logger.debug("enterOnWindowFocusChanged");
            String curPage = target.toString();
            if (focus) {
                if (reportedCreateTime != onCreateTime && onCreateTime != 0) {
                    Logger.debug("\u751f\u6210\u4e00\u6761\u7528\u6237\u611f\u77e5\u65f6\u95f4\u8bb0\u5f55");
                    ControlEvent activityCreatingEvent = new ControlEvent();
                    activityCreatingEvent.setSessionId(curActLifecycleId);
                    activityCreatingEvent.setEventTime(startActivityLifeTime);
                    activityCreatingEvent.setPage(formatCurPage(curPage));
                    activityCreatingEvent.setDuration(System.currentTimeMillis() - onCreateTime);
                    activityCreatingEvent.setEventType("activityDisplayTime");
                    activityCreatingEvent.setControlId("");
                    activityCreatingEvent.setExtra("");
                    activityCreatingEvent.setDescription("");
                    if(!isSaved){
                        ApmDataCache.insertCache(activityCreatingEvent, "ir");
                        isSaved = true;
                    }
                    reportedCreateTime = onCreateTime;
                }
            }
            if (firstActivityFlag) {
                Logger.debug("\u8bb0\u5f55app\u51b7\u542f\u52a8\u65f6\u95f4");
                ControlEvent event = new ControlEvent();
                event.setSessionId(curActLifecycleId);
                event.setEventTime(AgentConfig.appStartTime);
                event.setPage("\u9996\u5c4f\u65f6\u95f4");
                event.setDuration(System.currentTimeMillis() - AgentConfig.appStartTime);
                Logger.debug("\u9996\u5c4f\u65f6\u95f4\uff1a" + (System.currentTimeMillis() - AgentConfig.appStartTime));
                event.setEventType("activityDisplayTime");
                event.setControlId("");
                event.setExtra("");
                event.setDescription("");
                ApmDataCache.insertCache(event, "ir");
                firstActivityFlag = false;
            }


        } catch (Exception e) {
            Logger.error("enterOnWindowFocusChanged error!", e);
        }
    }

    public static void exitOnWindowFocusChanged(Object target) {
        Logger.debug("exitOnWindowFocusChanged");

    }

    /**
     * 对触发Button onClick的View.OnClickListener的onClick方法进行进入部分埋点
     */
    public static void enterViewOnClick(Object target, View view) {
        try {
            startClickTime = System.currentTimeMillis();
            ControlEvent.lastEvent = UUID.randomUUID().toString();
            Logger.debug("[" + System.currentTimeMillis() + "]enterViewOnClick");
            Logger.debug("target: " + target.toString());
            Logger.debug("view: " + view.getId());

            mTraceInfo = new ControlEvent();
            mTraceInfo.setSessionId(ControlEvent.lastEvent);
            mTraceInfo.setEventTime(startClickTime);
            mTraceInfo.setPage(getCurActivity(view));
            mTraceInfo.setEventType("ButtonClick");
            mTraceInfo.setIndex(view.getId());
            mTraceInfo.setControlId(getCompName(view));
            mTraceInfo.setExtra("");

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            mTraceInfo.setDescription("(" + (int) (location[0] / AgentConfig.density + 0.5f) + ","
                    + (int) (location[1] / AgentConfig.density + 0.5f) + ")");
        } catch (Exception e) {
            Logger.error("enterViewOnClick error!", e);
        }
    }

    public static void exitViewOnClick() {
        try {
            long duration = System.currentTimeMillis() - startClickTime;
            Logger.debug("click interval " + duration);
            mTraceInfo.setDuration(duration);
            ApmDataCache.insertCache(mTraceInfo, "ir");
        } catch (Exception e) {
            Logger.error("exitViewOnClick error!", e);
        }
    }

    /**
     * 对RadioGroup的onCheckedChanged方法进行进入部分埋点
     */

    public static void enterRadioGroupOnCheckChanged(Object target, RadioGroup group, int checkedId) {
        try {
            startClickTime = System.currentTimeMillis();
            ControlEvent.lastEvent = UUID.randomUUID().toString();
            Logger.debug(System.currentTimeMillis() + "enterRadioGroupOnCheckChanged");
            Logger.debug("target:  " + target);
            Logger.debug("group: " + group);
            Logger.debug("checkedId:" + checkedId);

            mTraceInfo = new ControlEvent();
            mTraceInfo.setSessionId(ControlEvent.lastEvent);
            mTraceInfo.setEventTime(startClickTime);
            mTraceInfo.setPage(getCurActivity(group));
            mTraceInfo.setEventType("RadioGroup");
            mTraceInfo.setControlId(getCompName(group));
            mTraceInfo.setExtra("");

            int[] location = new int[2];
            group.getLocationOnScreen(location);
            mTraceInfo.setDescription("((" + (int) (location[0] / AgentConfig.density + 0.5f) + ","
                    + (int) (location[1] / AgentConfig.density + 0.5f) + ")" + "checkId=" + checkedId + ")");
        } catch (Exception e) {
            Logger.error("enterRadioGroupOnCheckChanged error!", e);
        }
    }

    public static void exitRadioGroupOnCheckChanged() {
        try {
            Logger.debug(System.currentTimeMillis() + "exitRadioGroupOnCheckChanged");

            mTraceInfo.setDuration(System.currentTimeMillis() - startClickTime);
            ApmDataCache.insertCache(mTraceInfo, "ir");
        } catch (Exception e) {
            Logger.error("exitRadioGroupOnCheckChanged error!", e);
        }
    }

    /**
     * 对CompoundButton的onCheckedChanged方法进行进入部分埋点
     */

    public static void enterCompoundButtonOnCheckChanged(Object target, CompoundButton buttonView, boolean isChecked) {
        try {
            startClickTime = System.currentTimeMillis();
            ControlEvent.lastEvent = UUID.randomUUID().toString();
            Logger.debug(System.currentTimeMillis() + "enterCompoundButtonOnCheckChanged");
            Logger.debug("target:  " + target);
            Logger.debug("buttonView: " + buttonView);
            Logger.debug("isChecked:" + isChecked);

            mTraceInfo = new ControlEvent();
            mTraceInfo.setSessionId(ControlEvent.lastEvent);
            mTraceInfo.setEventTime(startClickTime);
            mTraceInfo.setPage(getCurActivity(buttonView));
            mTraceInfo.setEventType("CompoundButton");
            mTraceInfo.setIndex(buttonView.getId());
            mTraceInfo.setControlId(getCompName(buttonView));

            int[] location = new int[2];
            buttonView.getLocationOnScreen(location);
            mTraceInfo.setExtra("");
            mTraceInfo.setDescription("((" + (int) (location[0] / AgentConfig.density + 0.5f) + ","
                    + (int) (location[1] / AgentConfig.density + 0.5f) + ")" + ",isChecked=" + isChecked + ")");
        } catch (Exception e) {
            Logger.error("enterCompoundButtonOnCheckChanged error", e);
        }
    }

    public static void exitCompoundButtonOnCheckChanged() {
        try {
            Logger.debug(System.currentTimeMillis() + "exitCompoundButtonOnCheckChanged");

            mTraceInfo.setDuration(System.currentTimeMillis() - startClickTime);
            ApmDataCache.insertCache(mTraceInfo, "ir");
        } catch (Exception e) {
            Logger.error("exitCompoundButtonOnCheckChanged error!", e);
        }
    }

    /**
     * 对SeekBar的onProgressChanged方法进行进入部分插码
     */

    public static void enterSeekBarOnProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public static void exitSeekBarOnProgressChanged() {
    }

    /**
     * 对SeekBar的onStartTrackingTouch方法进行进入部分插码
     */

    public static void enterSeekBarOnStartTrackingTouch(SeekBar seekBar) {
    }

    public static void exitSeekBarOnStartTrackingTouch() {
    }

    /**
     * 对SeekBar的onStopTrackingTouch方法进行进入部分插码
     */

    public static void enterSeekBarOnStopTrackingTouch(SeekBar seekBar) {
    }

    public static void exitSeekBarOnStopTrackingTouch() {
    }


    /**
     * 对AbsListView的onScroll方法进行进入部分插码，记录滚动位置信息
     */

    public static void enterAbsListViewOnScroll(Object target, AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            Logger.debug(System.currentTimeMillis() + " -- enterAbsListViewOnScroll");
            Logger.debug("target: " + target);
            Logger.debug("view: " + view);
            Logger.debug("firstVisibleItem:" + firstVisibleItem);
            Logger.debug("visibleItemCount:" + visibleItemCount);
            Logger.debug("totalItemCount:" + totalItemCount);
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
            mTotalItemCount = totalItemCount;
        } catch (Exception e) {
            Logger.error("enterAbsListViewOnScroll error!", e);
        }

    }

    public static void exitAbsListViewOnScroll() {
        Logger.debug(System.currentTimeMillis() + "exitAbsListViewOnScroll");
    }

    /**
     * 对ListView的onScrollStateChanged方法进行进入部分插码，可获取参数等信息
     */

    public static void enterAbsListViewOnScrollStateChanged(Object target, AbsListView view, int scrollState) {
        try {
            startClickTime = System.currentTimeMillis();
            ControlEvent.lastEvent = UUID.randomUUID().toString();
            Logger.debug(System.currentTimeMillis() + "enterAbsListViewOnScrollStateChanged");
            Logger.debug("target: " + target);
            Logger.debug("view: " + view);
            Logger.debug("scrollState:" + scrollState);

            mTraceInfo = new ControlEvent();
            mTraceInfo.setSessionId(ControlEvent.lastEvent);
            mTraceInfo.setEventTime(startClickTime);
            mTraceInfo.setPage(getCurActivity(view));
            mTraceInfo.setEventType("ListViewScroll");
            mTraceInfo.setIndex(view.getId());
            mTraceInfo.setControlId(getCompName(view));
            mTraceInfo.setExtra("");
            mTraceInfo.setDescription("(scrollState = " + scrollState + ","
                    + "firstVisibleItem = " + mFirstVisibleItem + ","
                    + "visibleItemCount = " + mVisibleItemCount + ","
                    + "totalItemCount = " + mTotalItemCount + ")");
        } catch (Exception e) {
            Logger.error("enterAbsListViewOnScrollStateChanged error!", e);
        }
    }

    public static void exitAbsListViewOnScrollStateChanged() {
        try {
            Logger.debug(System.currentTimeMillis() + "exitAbsListViewOnScrollStateChanged");
            mTraceInfo.setDuration(System.currentTimeMillis() - startClickTime);
            ApmDataCache.insertCache(mTraceInfo, "ir");
        } catch (Exception e) {
            Logger.error("exitAbsListViewOnScrollStateChanged error!", e);
        }
}

    /**
     * 对AdapterView的onItemClick方法进行进入部分插码，可获取参数等信息
     */

    public static void enterAdapterViewOnItemClick(Object target, AdapterView<?> parent, View view, int position, long id) {
        try {
            startClickTime = System.currentTimeMillis();
            ControlEvent.lastEvent = UUID.randomUUID().toString();
            Logger.debug(System.currentTimeMillis() + "enterAdapterViewOnItemClick");
            Logger.debug("target: " + target);
            Logger.debug("parent: " + parent);
            Logger.debug("view:" + view);
            Logger.debug("position:" + position);
            Logger.debug("id:" + id);

            mTraceInfo = new ControlEvent();
            mTraceInfo.setSessionId(ControlEvent.lastEvent);
            mTraceInfo.setEventTime(startClickTime);
            mTraceInfo.setPage(getCurActivity(view));
            mTraceInfo.setEventType("ListViewClick");
            mTraceInfo.setIndex(view.getId());
            mTraceInfo.setControlId(getCompName(view));
            mTraceInfo.setExtra("");
            mTraceInfo.setDescription("(positoin=" + position + ",id =" + id + ")");
        } catch (Exception e) {
            Logger.error("enterAdapterViewOnItemClick error", e);
        }
    }

    public static void exitAdapterViewOnItemClick() {
        try {
            mTraceInfo.setDuration(System.currentTimeMillis() - startClickTime);
            ApmDataCache.insertCache(mTraceInfo, "ir");
        } catch (Exception e) {
            Logger.error("exitAdapterViewOnItemClick error!", e);
        }
    }

    /*************************
     * 工具库
     **************************/
    static class MyTextWatcher implements TextWatcher {//包装原始TextWatcher，在afterTextChanged中记录输入事件

        private TextWatcher impl;

        private EditText et;

        public MyTextWatcher(Object target, TextWatcher impl) {
            this.et = (EditText) target;
            this.impl = impl;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            impl.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            impl.onTextChanged(s, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Local time and event: a text change made inside a click must not replace the click's.
            long eventTime = System.currentTimeMillis();
            ControlEvent.lastEvent = UUID.randomUUID().toString();
            Logger.debug("[" + System.currentTimeMillis() + "]editText");
            Logger.debug("editText: " + impl.toString());
            Logger.debug("editText: " + et.getId());

            ControlEvent event = new ControlEvent();
            event.setSessionId(ControlEvent.lastEvent);
            event.setEventTime(eventTime);
            event.setPage(getCurActivity(et));
            event.setEventType("EditText");
            event.setIndex(et.getId());
            event.setControlId(getCompName(et));
            event.setExtra("");

            int[] location = new int[2];
            et.getLocationOnScreen(location);
            event.setDescription("(" + (int) (location[0] / AgentConfig.density + 0.5f) + ","
                    + (int) (location[1] / AgentConfig.density + 0.5f) + ")"
                    + (isPasswordInput(et) ? "" : s.toString()));
            ApmDataCache.insertCache(event, "ir");
            impl.afterTextChanged(s);
        }

    }

    private static boolean isPasswordInput(EditText et) {
        int variation = et.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                || et.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    private static String getTopActivityName(Activity activity) {

        String tag = null;
        try {

            if (activity != null) {
                tag = activity.getClass().getName();
            }

        } catch (Exception e) {
        }
        return tag;
    }

    private static String getCompName(View v) {
        int id = v.getId();
        String name = "Unknown(-1)";
        try {

            Resources res = v.getResources();
            name = res.getResourceEntryName(id);

        } catch (Exception e) {

        }

        return name;
    }

    private static String getCurActivity(View view) {
        String name = "";
        if (view != null) {
            Context ctx = view.getContext();

            if (ctx instanceof Activity) {

                name = getTopActivityName((Activity) ctx);
                if (name != null) {

                    return name;
                }
            }
            name = view.getClass().getName();
        }
        return name;
    }

    private static String getCompType(View v) {
        String type = "";
        if (v != null) {
            type = v.getClass().getName();
            if (type.contains(".")) {
                type = type.substring(type.lastIndexOf(".") + 1);
            }
            Logger.debug("===>> \u70b9\u51fb\u7ec4\u4ef6\u7684\u7c7b\u578b\u662f\uff1a" + type);
        }
        return type;
    }

    //去掉内部类标记、附加信息及hash后缀，只保留类名
    private static String formatCurPage(String page){
        if(page.contains("$")){
            page = page.substring(0, page.indexOf("$"));
        }

        if(page.contains("{")){
            page = page.substring(0,page.indexOf("{"));
        }

        if(page.contains("@")){
            page = page.substring(0,page.indexOf("@"));
        }
        return page;
    }
}
