/*
 * Reply parsed for comment, reply and delete requests; AddOrDeleteCommentListener reads errorCode,
 * pid and createTime.
 */
package com.calderio.met.model;

/**
 * Describe:发动态评论、点赞的数据model
 */
public class PraiseAndCommentModel extends JSONParamsBaseModel{
    public String createTime;
    public String pid;
}
