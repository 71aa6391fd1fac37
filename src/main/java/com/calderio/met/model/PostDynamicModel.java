/*
 * Local record of one posted dynamic, extending LitePal's DataSupport so its fields can be saved
 * to and read from the local database. It pairs local paths with network URLs for the poster's
 * avatar and the posted image. It also holds the text, post time, location, stay time and a
 * post-success flag, all as strings. The getters and setters store and return the fields
 * unchanged, and toString prints most fields for logging.
 */
package com.calderio.met.model;

import org.litepal.crud.DataSupport;

/**
 * Every field is private and reached only through its accessor; no setter validates or converts
 * its value.
 */
public class PostDynamicModel extends DataSupport {
	private String UUID;		   //该条动态唯一标识码
    /**
     * The only non-string field; toString prints it unquoted, while the string fields appear
     * inside quotes.
     */
    private int id;
    private String fid;		 //发表动态人的 UUID
    private String uId;
    private String is_id;		 //修改人标识的 ID
    private String imageHeaderPath; //发表人的头像本地路径
    private String imageHeaderUrl;  //头像的网络地址
    private String nickName;        //用户昵称
    private String postTime;          //发表动态时间
    private String contentDynamic;     //发表的内容

    private String contentDynamicPath; //如果是图片则是地址
    private String contentDynamicUrl;  //网络地址
    private String contentDynamicThumbUrl; //网络地址缩略图
    private String contentDynamicSmallUrl; //网络地址小图
    private String location; //当前地址
    private String stayTime;            //停留时间
    private String isPostSuccess;       //标识是否发表成功
    /**
     * Poster's phone number; like UUID it is left out of toString.
     */
    private String phoneNum;
    
    

    public String getImageHeaderPath() {
		return imageHeaderPath;
	}

	public void setImageHeaderPath(String imageHeaderPath) {
		this.imageHeaderPath = imageHeaderPath;
	}

	public String getUUID() {
		return UUID;
	}

	/**
	 * The parameter is spelled uUID and the field UUID, so the plain assignment already targets
	 * the field without a this qualifier.
	 */
	public void setUUID(String uUID) {
		UUID = uUID;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getPostTime() {
        return postTime;
    }

    public void setPostTime(String postTime) {
        this.postTime = postTime;
    }

    public String getContentDynamic() {
        return contentDynamic;
    }

    public void setContentDynamic(String contentDynamic) {
        this.contentDynamic = contentDynamic;
    }

    public String getContentDynamicPath() {
        return contentDynamicPath;
    }

    public void setContentDynamicPath(String contentDynamicPath) {
        this.contentDynamicPath = contentDynamicPath;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStayTime() {
        return stayTime;
    }

    public void setStayTime(String stayTime) {
        this.stayTime = stayTime;
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageHeaderUrl() {
        return imageHeaderUrl;
    }

    public void setImageHeaderUrl(String imageHeaderUrl) {
        this.imageHeaderUrl = imageHeaderUrl;
    }

    public String getContentDynamicUrl() {
        return contentDynamicUrl;
    }

    public void setContentDynamicUrl(String contentDynamicUrl) {
        this.contentDynamicUrl = contentDynamicUrl;
    }

    public String getIsPostSuccess() {
        return isPostSuccess;
    }

    public void setIsPostSuccess(String isPostSuccess) {
        this.isPostSuccess = isPostSuccess;
    }

    public String getIs_id() {
        return is_id;
    }

    public void setIs_id(String is_id) {
        this.is_id = is_id;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getContentDynamicThumbUrl() {
        return contentDynamicThumbUrl;
    }

    public void setContentDynamicThumbUrl(String contentDynamicThumbUrl) {
        this.contentDynamicThumbUrl = contentDynamicThumbUrl;
    }

    public String getContentDynamicSmallUrl() {
        return contentDynamicSmallUrl;
    }

    public void setContentDynamicSmallUrl(String contentDynamicSmallUrl) {
        this.contentDynamicSmallUrl = contentDynamicSmallUrl;
    }

    /**
     * Prints id and then the other fields in declaration order, skipping UUID and phoneNum; a null
     * field shows as quoted text, e.g. a missing nickName prints nickName='null'.
     */
    @Override
	public String toString() {
		return "PostDynamicModel{id=" + id + ", fid='" + fid + "', uId='" + uId
				+ "', is_id='" + is_id + "', imageHeaderPath='" + imageHeaderPath
				+ "', imageHeaderUrl='" + imageHeaderUrl + "', nickName='"
				+ nickName + "', postTime='" + postTime + "', contentDynamic='"
				+ contentDynamic + "', contentDynamicPath='"
				+ contentDynamicPath + "', contentDynamicUrl='"
				+ contentDynamicUrl + "', contentDynamicThumbUrl='"
				+ contentDynamicThumbUrl + "', contentDynamicSmallUrl='"
				+ contentDynamicSmallUrl + "', location='" + location
				+ "', stayTime='" + stayTime + "', isPostSuccess='" + isPostSuccess
				+ "'}";
	}
    
    
}
