/*
 * Groups relative endpoint paths by feature for ApiRequest.url, which puts the base URL in front
 * of them.
 */
package com.calmera.study.ai.net;

public interface ApiUrl {

    interface SubjectIssue {

        String ADD = "/client/subject/issue/add";
    }

    interface Ocr {

        String AI = "/client/ocr/1";
    }

    interface User {

        String USER_INFO = "/client/user/info";
    }
}
