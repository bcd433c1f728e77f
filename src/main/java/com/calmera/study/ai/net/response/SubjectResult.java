/*
 * Holds one recognised question as a plain bean whose setters are filled from the server's JSON
 * reply. The answer holds letters that name which option fields are correct. CaptureTest shows a
 * multiple-choice answer such as "BD", and a true/false answer that is displayed as "N: 错误".
 * toString quotes every field in declaration order, and a null field prints as 'null' inside the
 * quotes.
 */
package com.calmera.study.ai.net.response;

/**
 * One recognised question: its title, its answer letters (such as "A", "AC", "Y" or "N") and the
 * options A to F. Plain bean filled from JSON.
 */
public class SubjectResult {

    private String title;

    /**
     * Callers map each letter to the matching optionX getter. For "BD" that means getOptionB and
     * getOptionD.
     */
    private String answer;

    private String optionA;

    private String optionB;

    private String optionC;

    private String optionD;

    private String optionE;

    private String optionF;

    @Override
    public String toString() {
        // Used for logging and for debugging only; no parsing depends on this format.
        return "SubjectResult{"
                + "title='"
                + title
                + '\''
                + ", answer='"
                + answer
                + '\''
                + ", optionA='"
                + optionA
                + '\''
                + ", optionB='"
                + optionB
                + '\''
                + ", optionC='"
                + optionC
                + '\''
                + ", optionD='"
                + optionD
                + '\''
                + ", optionE='"
                + optionE
                + '\''
                + ", optionF='"
                + optionF
                + '\''
                + '}';
    }

    public String getAnswer() {
        return answer;
    }

    public String getOptionA() {
        return optionA;
    }

    public String getOptionB() {
        return optionB;
    }

    public String getOptionC() {
        return optionC;
    }

    public String getOptionD() {
        return optionD;
    }

    public String getOptionE() {
        return optionE;
    }

    public String getOptionF() {
        return optionF;
    }

    public String getTitle() {
        return title;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setOptionA(String optionA) {
        this.optionA = optionA;
    }

    public void setOptionB(String optionB) {
        this.optionB = optionB;
    }

    public void setOptionC(String optionC) {
        this.optionC = optionC;
    }

    public void setOptionD(String optionD) {
        this.optionD = optionD;
    }

    public void setOptionE(String optionE) {
        this.optionE = optionE;
    }

    public void setOptionF(String optionF) {
        this.optionF = optionF;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
