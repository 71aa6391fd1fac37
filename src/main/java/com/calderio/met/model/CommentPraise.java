package com.calderio.met.model;

import org.litepal.crud.DataSupport;

/**
 * A praise, comment or reply on a post, kept in the local database and read from the personal
 * feed's JSON. A praise has duid and thumb; a comment puid, nickname and content; a reply puid,
 * huid, nickname, hnickname and hcontent. is_id is the post, pid the server's id of the entry.
 */
public class CommentPraise extends DataSupport {

    private int id;
    private String pid;
    private String is_id;
    private String puid;
    private String huid;
    private String duid;
    private String nickname;
    private String hnickname;
    private String content;
    private String hcontent;
    private String thumb;
    private String createTime;
    // Set on the client for comments and replies; the server does not send it.
    private Boolean isComment;

    public int getId() {
        return id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setIs_id(String is_id) {
        this.is_id = is_id;
    }

    public String getPuid() {
        return puid;
    }

    public void setPuid(String puid) {
        this.puid = puid;
    }

    public String getHuid() {
        return huid;
    }

    public void setHuid(String huid) {
        this.huid = huid;
    }

    public String getDuid() {
        return duid;
    }

    public void setDuid(String duid) {
        this.duid = duid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHnickname() {
        return hnickname;
    }

    public void setHnickname(String hnickname) {
        this.hnickname = hnickname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getHcontent() {
        return hcontent;
    }

    public void setHcontent(String hcontent) {
        this.hcontent = hcontent;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Boolean getIsComment() {
        return isComment;
    }

    public void setIsComment(boolean isComment) {
        this.isComment = isComment;
    }
}
