/*
 * Holds a personal dynamic list reply: the server's total as text plus DynamicInfo items.
 */
package com.calderio.met.model;

import java.util.ArrayList;

/**
 * 个人动态列表的响应：content 的元素是带图片列表（images）和评论点赞（content1）的 DynamicInfo
 */
public class ResponsePersonalDynamicModel extends JSONParamsBaseModel {
    public String sum;
    public ArrayList<DynamicInfo> content;
}
