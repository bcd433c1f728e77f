/*
 * Compact, draggable floating window that shows the answer for the current question, with one
 * button that requests a result or, when no count remains, goes back home. It creates the
 * ResultStore and a LawBottomFloatView that shares it. The scale buttons hide one view and show
 * the other, and each show() redraws from that store. Closing either view runs close, which
 * removes both windows and then notifies this view's remove listener.
 */
package com.calmera.study.ai.components;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calmera.study.ai.basefloat.AbsFloatBase;
import com.calmera.study.ai.basefloat.DragLayout;
import com.calmera.study.ai.net.ApiRequest;
import com.calmera.study.ai.net.ApiUrl;
import com.calmera.study.ai.net.response.ClientUserInfo;
import com.calmera.study.ai.service.OrcService;
import com.calmera.study.ai.utils.ScreenUtils;
import com.calmera.study.ai.utils.Utils;

import java.util.Date;
import java.util.Objects;

import uni.dcloud.io.uniplugin_module.R;

public class LawFloatView extends AbsFloatBase {

    private final TextView tvAnswer;
    private final TextView tvSubjectNumber;
    private final TextView tvCenterTip;
    private final View answerLayout;
    private final View pbLoading;
    private final TextView tvBtn;
    /**
     * Created here and handed to the bottom view, so both read and write the same result, tip and
     * count.
     */
    private final ResultStore resultStore = new ResultStore();
    private final LawBottomFloatView lawBottomFloatView;

    public LawFloatView(Context context) {
        super(context);
        mViewMode = 3;
        mGravity = Gravity.START;
        mAddX = ScreenUtils.getScreenWidth();
        mAddY = ScreenUtils.getScreenHeight() / 2;
        this.inflate(R.layout.float_law);
        tvAnswer = findView(R.id.tv_answer);
        tvSubjectNumber = findView(R.id.tv_subject_number);
        tvCenterTip = findView(R.id.tv_center_tip);
        answerLayout = findView(R.id.answer_layout);
        pbLoading = findView(R.id.pb_loading);
        tvBtn = findView(R.id.tv_btn);

        hideLoading();
        answerLayout.setVisibility(View.GONE);

        // Moves the whole window by the finger's step on each move; 10 right and 5 down add 10 to
        // x and 5 to y. The compound assignment truncates the sum to an int, so x 100 plus a step
        // of 2.7 becomes 102.
        View.OnTouchListener dragListener = new View.OnTouchListener() {

            private float mLastX;
            private float mLastY;
            private float mDownX;
            private float mDownY;

            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float curX = event.getRawX();
                float curY = event.getRawY();
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = curX;
                        mDownY = curY;
                        mLastX = curX;
                        mLastY = curY;
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE: // 移动控件
                        float tempX = curX - mLastX;
                        float tempY = curY - mLastY;
                        mLayoutParams.x += tempX;
                        mLayoutParams.y += tempY;
                        // Applies the new position through the window manager; changing the params
                        // alone would not move the window.
                        mWindowManager.updateViewLayout(mInflate, mLayoutParams);
                        mLastX = curX;
                        mLastY = curY;
                        break;
                    case MotionEvent.ACTION_UP:
                        // 判断是不是移动事件（避免移动时点击事件一起触发）
                        float dX = curX - mDownX;
                        float dY = curY - mDownY;
                        double distance = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
                        // Same tap test as the bottom panel: a release within the touch slop is a
                        // tap, and a press held over 1200 ms is a long press.
                        if (distance < mScaledTouchSlop) {
                            if (System.currentTimeMillis() - downTime > 1200L) {
                                handleLongClick(v); // 封装处理长按点击事件  开放不做操作
                            } else {
                                handleClick(v); // 封装处理短按点击事件
                            }
                        }
                        break;
                }
                return true;
            }
        };
        DragLayout shadowLeft = mInflate.findViewById(R.id.shadow_left);
        // The drag listener is attached only to the left shadow area.
        shadowLeft.setOnTouchListener(dragListener);
        tvBtn.setOnClickListener((v) -> {
            // initSubjectCount sets this label when the count is null or zero, so in that state a
            // tap goes back home.
            if (tvBtn.getText().equals("立即充值")) {
                Utils.goBackHome();
            }
            // Ignores taps while a request is in flight, so only one pair of callbacks is pending
            // at a time.
            if (pbLoading.getVisibility() == View.VISIBLE) return;
            showLoading();
            OrcService.orc(
                    (result) -> {
                        // Same branching as the bottom panel: items give the answer, code 2 gives
                        // the out-of-count tip, and anything else gives the red failure tip. A
                        // non-null result also refreshes the count and the button.
                        resultStore.result = result;
                        if (resultStore.result != null && resultStore.result.getItems().size() > 0) {
                            showAnswer();
                        } else if (resultStore.result != null && Objects.equals(2, resultStore.result.getCode())) {
                            resultStore.tip = "暂无识别次数，\n请充值后再识别";
                            showTips();
                        } else {
                            resultStore.tip = "识别失败\n请自行作答";
                            showTips();
                        }
                        if (result != null) {
                            resultStore.subjectCount = result.getSubjectCount();
                            initSubjectCount();
                        }
                    },
                    error -> {
                        hideLoading();
                    }
            );
        });
        // close
        mInflate.findViewById(R.id.iv_close).setOnClickListener((v) -> {
            close();
        });

        // The bottom panel reuses this view's store. Its scale callback shows this view and hides
        // the panel, and its close callback runs close here, so both windows go.
        lawBottomFloatView = new LawBottomFloatView(context, resultStore);
        lawBottomFloatView.setOnScaleListener(() -> {
            this.show();
            lawBottomFloatView.hide();
        });
        lawBottomFloatView.setOnRemoveListener(this::close);
        // Hides this window and shows the bottom panel, whose show() redraws from the shared
        // store.
        findView(R.id.iv_scale).setOnClickListener(v -> {
            this.hide();
            lawBottomFloatView.show();
        });
    }

    /**
     * Removes both windows through the overridden remove, then notifies the listener set on this
     * view.
     */
    private synchronized void close() {
        Log.d("AbsFloatBase", "关闭");
        remove();
        if (onRemoveListener != null) {
            onRemoveListener.onRemove();
        }
    }

    @Override
    public synchronized void show() {
        super.show();
        if (resultStore.result != null) {
            if (resultStore.result.getItems().size() > 0) {
                showAnswer();
            } else if (Objects.equals(2, resultStore.result.getCode())) {
                showTips();
            } else {
                showTips();
            }
            initSubjectCount();
        } else {
            initUserInfo();
        }
    }
    /**
     * Same count rules as the bottom panel: a future end time gives 999, otherwise the server's
     * count is used, and no data gives 0.
     */
    private void initUserInfo() {
        new ApiRequest<>(ClientUserInfo.class)
                .url(ApiUrl.User.USER_INFO)
                .success(requestResult -> {
                    Log.d("AbsFloatBase", "initUserInfo: " + requestResult);
                    ClientUserInfo data = requestResult.getData();
                    if (data != null) {
                        Date subjectEndTime = data.getSubjectEndTime();
                        if (subjectEndTime != null && new Date().getTime() < subjectEndTime.getTime()) {
                            resultStore.subjectCount = 999;
                        } else {
                            resultStore.subjectCount = data.getSubjectCount();
                        }
                    } else {
                        resultStore.subjectCount = 0;
                    }
                    initSubjectCount();
                })
                .doGet();
    }

    /**
     * Unlike the bottom panel, this shows the raw answer string of the recognition result, plus a
     * question number taken from the title before the first "、". A title such as "12、…" puts 12
     * into the number label. A title of one character, or one without that separator, shows the
     * plain answer label instead.
     */
    private void showAnswer() {
        String title = resultStore.result.getOcrResult().getTitle();
        String answer = resultStore.result.getOcrResult().getAnswer();
        answerLayout.setVisibility(View.VISIBLE);
        tvCenterTip.setVisibility(View.GONE);
        tvAnswer.setText(answer);
        if (title != null && title.length() > 1 && title.contains("、")) {
            String number = title.substring(0, title.indexOf("、"));
            tvSubjectNumber.setText("第" + number + "题");
        } else {
            tvSubjectNumber.setText("答案");
        }

        hideLoading();
    }

    private void showTips() {
        answerLayout.setVisibility(View.GONE);
        tvCenterTip.setVisibility(View.VISIBLE);
        tvCenterTip.setText(resultStore.tip);
        if (resultStore.tip.contains("识别失败")) {
            tvCenterTip.setTextColor(Color.parseColor("#F65646"));
        } else {
            tvCenterTip.setTextColor(Color.parseColor("#87000000"));
        }
        hideLoading();
    }

    private void showLoading() {
        pbLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Zero or null switches the button to the red background and the recharge label that the click
     * handler checks; otherwise the button shows the count on the normal background.
     */
    private void initSubjectCount() {
        Integer subjectCount = resultStore.subjectCount;
        if (subjectCount != null && subjectCount != 0) {
            tvBtn.setBackgroundResource(R.drawable.float_btn_bg);
            tvBtn.setText("识题(" + subjectCount + ")");
        } else {
            tvBtn.setBackgroundResource(R.drawable.float_btn_bg_red);
            tvBtn.setText("立即充值");
        }
    }

    /**
     * 处理控件点击事件
     *
     * @param v 传入被点击View对象，如果希望点击任意处响应，此参数可忽略
     */
    private void handleClick(View v) {
        Log.d("AbsFloatBase", "handleClick: ");
    }

    @Override
    protected void onAddWindowFailed(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void remove() {
        super.remove();
        Log.d("AbsFloatBase", "remove: lawFloatView");
        lawBottomFloatView.hide();
        lawBottomFloatView.remove();
    }


    /**
     * 处理控件长按事件
     *
     */
    private void handleLongClick(View view) {
    }
}
