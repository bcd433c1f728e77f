/*
 * Mutable holder that both floating views share for the result, tip and count.
 */
package com.calmera.study.ai.components;

import com.calmera.study.ai.net.response.ClientOrcResult;

public class ResultStore {
    public ClientOrcResult result;
    public String tip = "打开答题界面\n点击“识题”按钮\n获取参考答案";
    public Integer subjectCount;
}
