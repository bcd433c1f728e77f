/*
 * Paging options that default to ten items per page in descending order; Lombok generates the
 * accessors.
 */
package com.calmera.study.ai.net;

import lombok.Data;

@Data
public class PageParam {

    /**
     * 当前页
     */
    private int page;

    /**
     * 每页显示数量
     */
    private int limit = 10;

    /**
     * 是否降序
     */
    private boolean desc = true;
}
