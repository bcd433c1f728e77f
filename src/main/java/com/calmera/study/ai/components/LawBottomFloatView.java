/*
 * Expanded, full-width floating panel that shows the answer options for the current question, lets
 * the user request another result, report a wrong one, and resize the panel by dragging its bar.
 * It reads and writes a ResultStore passed in by its creator, so any result, tip or count set here
 * is what the compact view shows, and show() redraws from that store each time it runs. A result
 * request goes through OrcService.orc. Its success callback picks between the answer, the no-count
 * tip and the failure tip, and its error callback clears the spinner. Closing and shrinking are
 * reported to listeners rather than handled here.
 */
package com.calmera.study.ai.components;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calmera.study.ai.basefloat.AbsFloatBase;
import com.calmera.study.ai.basefloat.DragLayout;
import com.calmera.study.ai.net.ApiRequest;
import com.calmera.study.ai.net.ApiUrl;
import com.calmera.study.ai.net.response.ClientUserInfo;
import com.calmera.study.ai.net.response.SubjectResult;
import com.calmera.study.ai.service.OrcService;
import com.calmera.study.ai.utils.ScreenUtils;
import com.calmera.study.ai.utils.ToastUtil;
import com.calmera.study.ai.utils.Utils;

import java.util.Date;
import java.util.Objects;

import uni.dcloud.io.uniplugin_module.R;

public class LawBottomFloatView extends AbsFloatBase {
    private TextView tvIssue;
    private TextView tvAnswer;
    private TextView tvCenterTip;
    private TextView tvSubjectTitle;
    private View pbLoading;
    private View answerLayout;
    private TextView tvRecharge;
    private TextView tvOcr;
    /**
     * Set by the owner through setOnScaleListener; while it is null the scale button does nothing.
     */
    private LawBottomFloatView.onScaleListener onScaleListener;
    /**
     * Shared with the view that created this one; the reference is never replaced, only the
     * store's fields change.
     */
    private final ResultStore resultStore;
    public LawBottomFloatView(Context context, ResultStore resultStore) {
        super(context);
        this.resultStore = resultStore;
        mViewMode = 3;
        mGravity = Gravity.START;
        // Starting position handed to the base class: x at the screen width and y at half the
        // screen height.
        mAddX = ScreenUtils.getScreenWidth();
        mAddY = ScreenUtils.getScreenHeight() / 2;
        this.inflate(R.layout.float_bottom);
        tvIssue = findView(R.id.tv_issue);
        tvSubjectTitle = findView(R.id.tv_subject_title);
        tvAnswer = findView(R.id.tv_answer);
        tvCenterTip = findView(R.id.tv_center_tip);
        pbLoading = findView(R.id.pb_loading);
        answerLayout = findView(R.id.answer_layout);
        tvRecharge = findView(R.id.tv_recharge);
        tvOcr = findView(R.id.tv_ocr);
        hideLoading();
        answerLayout.setVisibility(View.GONE);

        findView(R.id.iv_scale).setOnClickListener(v -> {
            if (onScaleListener != null) {
                onScaleListener.onScale();
            }
        });

        DragLayout floatBar = findView(R.id.float_bar);
        ViewGroup.LayoutParams floatBarLayoutParams = floatBar.getLayoutParams();
        // Stretches the drag bar to the full screen width so the panel spans the display.
        floatBarLayoutParams.width = ScreenUtils.getScreenWidth();
        floatBar.setLayoutParams(floatBarLayoutParams);
        FrameLayout content = findView(R.id.content);
        // Captured once and mutated in place on every move, so the content height carries over
        // from one drag to the next.
        ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        floatBar.setOnTouchListener(new View.OnTouchListener() {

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
                    case MotionEvent.ACTION_MOVE:
                        float tempY = curY - mLastY;
                        // 改变高度
                        int height = layoutParams.height - (int) tempY;
                        if (height < 0) {
                            height = 0;
                        }
                        layoutParams.height = height;
                        content.setLayoutParams(layoutParams);
                        // Only the last position advances on each move, so each step resizes by
                        // the change since the previous event, not since the press.
                        mLastX = curX;
                        mLastY = curY;
                        break;
                    case MotionEvent.ACTION_UP:
                        // 判断是不是移动事件（避免移动时点击事件一起触发）
                        float dX = curX - mDownX;
                        float dY = curY - mDownY;
                        double distance = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
                        // A release within the touch slop of the press point counts as a tap (dX 3
                        // and dY 4 give distance 5); if the press was held over 1200 ms it goes to
                        // the long-press handler instead.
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
        });
        findView(R.id.iv_close).setOnClickListener(v -> {
            // Removes this panel first, then lets the owner react; the owner installs its own
            // close as this listener.
            remove();
            if (onRemoveListener != null) {
                onRemoveListener.onRemove();
            }
        });
        tvIssue.setOnClickListener(v -> {
            saveIssue();
        });
        tvRecharge.setOnClickListener(v -> {
            Utils.goBackHome();
        });
        tvOcr.setOnClickListener(v -> {
            // Ignores taps while a request is in flight, so only one pair of callbacks is pending
            // at a time.
            if (pbLoading.getVisibility() == View.VISIBLE) return;
            // Matches the label initSubjectCount writes for a null or zero count, so the two
            // strings must stay identical for this guard to work.
            if ("继续识题(0)".contentEquals(tvOcr.getText())) {return;}
            showLoading();
            OrcService.orc(
                    (result) -> {
                        // Stored before branching, even when null, so a later show() redraws from
                        // the same value.
                        resultStore.result = result;
                        if (result != null && result.getItems().size() > 0) {
                            showAnswer();
                        } else if (result != null && Objects.equals(2, result.getCode())) {
                            resultStore.tip = "暂无识别次数，\n请充值后再识别";
                            showTips();
                        } else {
                            resultStore.tip = "识别失败\n请自行作答";
                            showTips();
                        }
                        if (result != null) {
                            // Only a non-null result refreshes the remaining count; on null the
                            // previous count and label stay.
                            resultStore.subjectCount = result.getSubjectCount();
                            initSubjectCount();
                        }
                    },
                    error -> {
                        // Runs last, after the result or the failure above is shown.
                        hideLoading();
                    }
            );
        });
    }

    /**
     * Lists the full text of each option whose letter appears in the answer string of the first
     * item, which is cast to SubjectResult. Letters are tested in the fixed order A to F, then Y
     * and N, so an answer of "CA" still prints the A line before the C line. Both callers check
     * for at least one item before calling.
     */
    private void showAnswer() {
        SubjectResult subjectResult = (SubjectResult) resultStore.result.getItems().get(0);
        answerLayout.setVisibility(View.VISIBLE);
        tvCenterTip.setVisibility(View.GONE);
        tvSubjectTitle.setText(subjectResult.getTitle());
        String answer = subjectResult.getAnswer();
        StringBuffer stringBuffer = new StringBuffer();
        if (answer.contains("A")) {
            stringBuffer.append("A：").append(subjectResult.getOptionA()).append("\n");
        }
        if (answer.contains("B")) {
            stringBuffer.append("B：").append(subjectResult.getOptionB()).append("\n");
        }
        if (answer.contains("C")) {
            stringBuffer.append("C：").append(subjectResult.getOptionC()).append("\n");
        }
        if (answer.contains("D")) {
            stringBuffer.append("D：").append(subjectResult.getOptionD()).append("\n");
        }
        if (answer.contains("E")) {
            stringBuffer.append("E：").append(subjectResult.getOptionE()).append("\n");
        }
        if (answer.contains("F")) {
            stringBuffer.append("F：").append(subjectResult.getOptionF()).append("\n");
        }
        // Y and N mark a true-or-false answer and print fixed labels instead of option text.
        if (answer.contains("Y")) {
            stringBuffer.append("Y: 正确\n");
        }
        if (answer.contains("N")) {
            stringBuffer.append("N: 错误\n");
        }
        tvAnswer.setText(stringBuffer.toString());

        hideLoading();
    }

    /**
     * Shows the stored tip in place of the answer block: red when it contains the failure text,
     * and translucent black (alpha 0x87) for the out-of-count tip and the default tip.
     */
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
     * A null count is shown as zero; any other value, including the 999 set for an unexpired end
     * time, appears in the label.
     */
    private void initSubjectCount() {
        Integer subjectCount = resultStore.subjectCount;
        if (subjectCount != null && subjectCount != 0) {
            tvOcr.setText("继续识题(" + subjectCount + ")");
        } else {
            tvOcr.setText("继续识题(0)");
        }
    }

    /**
     * Image URL of the last reported result, used to block a second report of the same image.
     */
    private String lastImageUrl = null;

    /**
     * Posts a report for the current result as JSON carrying the image URL, the serialized
     * recognition result and type 1. The URL is remembered before the request is sent, so another
     * tap on the same image only shows the already-reported toast, whatever the outcome of the
     * first post.
     */
    private void saveIssue() {
        if (resultStore.result != null) {
            String imageUrl = resultStore.result.getImageUrl();
            if (imageUrl.equals(lastImageUrl)) {
                ToastUtil.showShort("已反馈");
                return;
            }
            lastImageUrl = imageUrl;
            JSONObject requestBody = new JSONObject();
            requestBody.put("imageUrl", imageUrl);
            requestBody.put("result", JSON.toJSONString(resultStore.result.getOcrResult()));
            requestBody.put("type", 1);
            new ApiRequest<>(String.class).url(ApiUrl.SubjectIssue.ADD).jsonParams(requestBody).success((res) -> {
                ToastUtil.showShort("感谢您的反馈，我们会尽快处理");
            }).doPost();
        } else {
            ToastUtil.showShort("暂无可反馈的题目");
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
     * Derives the remaining count from the user info: an end time still in the future sets 999,
     * otherwise the server's count is used, and missing data gives 0. initSubjectCount then
     * updates the label.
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

    /**
     * 处理控件长按事件
     *
     */
    private void handleLongClick(View view) {
    }

    /**
     * Lets the owner learn when the scale button is tapped; the owner uses it to swap back to the
     * compact view.
     */
    public void setOnScaleListener(onScaleListener scaleListener) {
        this.onScaleListener = scaleListener;
    }

    @FunctionalInterface
    public interface onScaleListener {
        void onScale();
    }
}
