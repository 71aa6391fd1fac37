/*
 * Holds one post shown on the dynamics screens: the server's fields for it, up to nine image
 * slots, and content1, the in-memory list of comments, praises and replies. LitePal's DataSupport
 * base lets it be saved, and getCommentPrasiseList reads the post's comment rows back from the
 * database by is_id rather than from content1. AddOrDeleteCommentListener keeps content1 in step
 * with the server through the addComment overloads and delCommendAndPraise, while saving the
 * matching rows itself.
 */
package com.calderio.met.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Describe:有关动态界面的数据模型
 */
public class DynamicInfo extends DataSupport{
	/**
	 * This is separate from is_id. getCommentPrasiseList queries by is_id, not by this local id.
	 */
	private int id;//数据库存储id
	private String fid;//服务器返回不确定数据
	private String friend_id;//服务器返回不确定数据
	private String u_id;//发布主人id
	/**
	 * Server key of the post; both addComment overloads copy it onto each new entry and the
	 * database query matches on it, so an entry added while it is null carries a null is_id.
	 */
	private String is_id;//文本id
	private String small;//大缩略图
	private String thumb;//小缩略图
	private String content;//内容
	private String createtime;//发布时间
	private String lat;//发布时的纬度
	private String lon;//发布时的经度
	private String posttime;//服务器返回不确定数据
	private String staytime;//服务器返回不确定数据
	private String location;//发布时的地址
	private String nickname;//发布昵称
	private String filePath;//头像本地路径
	private String phonenum;//手机号
	private String UUID;//手机唯一表示码

	/**
	 * Nine image slots follow, the unsuffixed trio and trios 1 to 8, each holding image, thumbUrl
	 * and smallUrl strings in the same shape as ImageModel; they are plain fields with no shared
	 * count or index.
	 */
	private String image;
	private String thumbUrl;
	private String smallUrl;

	private String image1;
	private String thumbUrl1;
	private String smallUrl1;

	private String image2;
	private String thumbUrl2;
	private String smallUrl2;

	private String image3;
	private String thumbUrl3;
	private String smallUrl3;

	private String image4;
	private String thumbUrl4;
	private String smallUrl4;

	private String image5;
	private String thumbUrl5;
	private String smallUrl5;

	private String image6;
	private String thumbUrl6;
	private String smallUrl6;

	private String image7;
	private String thumbUrl7;
	private String smallUrl7;

	private String image8;
	private String thumbUrl8;
	private String smallUrl8;

	/**
	 * Starts null; the first addComment call creates an ArrayList, and setContent1 can replace it
	 * with any list.
	 */
	private List<CommentPraise> content1;//评论列表

	/**
	 * Public and never assigned in this class; toString prints it, null included.
	 */
	public List<ImageModel> images;//本地图片数据

	/**
	 * 用于统计发送动态时添加的图片
	 */
	public List<String> mSelectedImage = new LinkedList<>();

	/**
	 * Builds one entry from the arguments plus this post's is_id. Praises (commentOrPraise true)
	 * go to the front and comments to the back, so praises stay ahead of comments, newest praise
	 * first. Example: with the list [c1], adding praise p gives [p, c1], and then adding comment
	 * c2 gives [p, c1, c2].
	 */
	public void addComment(boolean commentOrPraise,String content,String puid,String huid,String nickname,String duid,String avatorUrl,String pid){
		CommentPraise commentPraise = new CommentPraise();
		commentPraise.setContent(content);
		commentPraise.setPuid(puid);
		commentPraise.setIs_id(is_id);
		commentPraise.setHuid(huid);
		commentPraise.setNickname(nickname);
		commentPraise.setDuid(duid);
		commentPraise.setThumb(avatorUrl);
		commentPraise.setPid(pid);
		if(content1 == null) content1 = new ArrayList<>();
		if(!commentOrPraise){
			content1.add(commentPraise);//评论
		}else {
			content1.add(0, commentPraise);//点赞
		}
	}

	/**
	 * Reply variant: the text goes to hcontent instead of content, hnickname is set, and duid and
	 * the avatar stay unset. It always appends, so replies sit after earlier entries in arrival
	 * order.
	 */
	public void addComment(String hcontent,String puid,String huid,String nickname,String hnickname,String pid){
		CommentPraise commentPraise = new CommentPraise();
		commentPraise.setHcontent(hcontent);
		commentPraise.setPuid(puid);
		commentPraise.setIs_id(is_id);
		commentPraise.setHuid(huid);
		commentPraise.setNickname(nickname);
		commentPraise.setHnickname(hnickname);
		commentPraise.setPid(pid);
		if(content1 == null) content1 = new ArrayList<>();
		content1.add(commentPraise);//回复
	}

	/**
	 * Removes the first element that List.remove matches against the given entry; if none matches,
	 * the list is unchanged. content1 must be non-null here, since nothing on this path creates
	 * it.
	 */
	public void delCommendAndPraise(CommentPraise commentPraise){
		content1.remove(commentPraise);
	}

	/**
	 * Each call runs a fresh query, so an entry added only through addComment shows up here once
	 * its row has been saved.
	 */
	public List<CommentPraise> getCommentPrasiseList(){
		// This reads from the database, not from content1. It matches the is_id that every
		// comment, praise and reply is stored with.
		return DataSupport.where("is_id = ?",is_id).find(CommentPraise.class);
	}
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFriend_id() {
		return friend_id;
	}

	public void setFriend_id(String friend_id) {
		this.friend_id = friend_id;
	}

	public String getU_id() {
		return u_id;
	}

	public void setU_id(String u_id) {
		this.u_id = u_id;
	}

	/**
	 * AddOrDeleteCommentListener sends this as is_id in every comment and reply request and writes
	 * it to every saved row.
	 */
	public String getIs_id() {
		return is_id;
	}

	/**
	 * Changing it after comments are added leaves the earlier entries with the old is_id and
	 * changes which rows getCommentPrasiseList finds.
	 */
	public void setIs_id(String is_id) {
		this.is_id = is_id;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getPosttime() {
		return posttime;
	}

	public void setPosttime(String posttime) {
		this.posttime = posttime;
	}

	public String getStaytime() {
		return staytime;
	}

	public void setStaytime(String staytime) {
		this.staytime = staytime;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getPhonenum() {
		return phonenum;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getSmallUrl() {
		return smallUrl;
	}

	public void setSmallUrl(String smallUrl) {
		this.smallUrl = smallUrl;
	}

	public String getImage1() {
		return image1;
	}

	public void setImage1(String image1) {
		this.image1 = image1;
	}

	public String getThumbUrl1() {
		return thumbUrl1;
	}

	public void setThumbUrl1(String thumbUrl1) {
		this.thumbUrl1 = thumbUrl1;
	}

	public String getSmallUrl1() {
		return smallUrl1;
	}

	public void setSmallUrl1(String smallUrl1) {
		this.smallUrl1 = smallUrl1;
	}

	public String getImage2() {
		return image2;
	}

	public void setImage2(String image2) {
		this.image2 = image2;
	}

	public String getThumbUrl2() {
		return thumbUrl2;
	}

	public void setThumbUrl2(String thumbUrl2) {
		this.thumbUrl2 = thumbUrl2;
	}

	public String getSmallUrl2() {
		return smallUrl2;
	}

	public void setSmallUrl2(String smallUrl2) {
		this.smallUrl2 = smallUrl2;
	}

	public String getImage3() {
		return image3;
	}

	public void setImage3(String image3) {
		this.image3 = image3;
	}

	public String getThumbUrl3() {
		return thumbUrl3;
	}

	public void setThumbUrl3(String thumbUrl3) {
		this.thumbUrl3 = thumbUrl3;
	}

	public String getSmallUrl3() {
		return smallUrl3;
	}

	public void setSmallUrl3(String smallUrl3) {
		this.smallUrl3 = smallUrl3;
	}

	public String getImage4() {
		return image4;
	}

	public void setImage4(String image4) {
		this.image4 = image4;
	}

	public String getThumbUrl4() {
		return thumbUrl4;
	}

	public void setThumbUrl4(String thumbUrl4) {
		this.thumbUrl4 = thumbUrl4;
	}

	public String getSmallUrl4() {
		return smallUrl4;
	}

	public void setSmallUrl4(String smallUrl4) {
		this.smallUrl4 = smallUrl4;
	}

	public String getImage5() {
		return image5;
	}

	public void setImage5(String image5) {
		this.image5 = image5;
	}

	public String getThumbUrl5() {
		return thumbUrl5;
	}

	public void setThumbUrl5(String thumbUrl5) {
		this.thumbUrl5 = thumbUrl5;
	}

	public String getSmallUrl5() {
		return smallUrl5;
	}

	public void setSmallUrl5(String smallUrl5) {
		this.smallUrl5 = smallUrl5;
	}

	public String getImage6() {
		return image6;
	}

	public void setImage6(String image6) {
		this.image6 = image6;
	}

	public String getThumbUrl6() {
		return thumbUrl6;
	}

	public void setThumbUrl6(String thumbUrl6) {
		this.thumbUrl6 = thumbUrl6;
	}

	public String getSmallUrl6() {
		return smallUrl6;
	}

	public void setSmallUrl6(String smallUrl6) {
		this.smallUrl6 = smallUrl6;
	}

	public String getImage7() {
		return image7;
	}

	public void setImage7(String image7) {
		this.image7 = image7;
	}

	public String getThumbUrl7() {
		return thumbUrl7;
	}

	public void setThumbUrl7(String thumbUrl7) {
		this.thumbUrl7 = thumbUrl7;
	}

	public String getSmallUrl7() {
		return smallUrl7;
	}

	public void setSmallUrl7(String smallUrl7) {
		this.smallUrl7 = smallUrl7;
	}

	public String getImage8() {
		return image8;
	}

	public void setImage8(String image8) {
		this.image8 = image8;
	}

	public String getThumbUrl8() {
		return thumbUrl8;
	}

	public void setThumbUrl8(String thumbUrl8) {
		this.thumbUrl8 = thumbUrl8;
	}

	public String getSmallUrl8() {
		return smallUrl8;
	}

	public void setSmallUrl8(String smallUrl8) {
		this.smallUrl8 = smallUrl8;
	}

	/**
	 * Returns the field itself, so changes made through the returned list also change what
	 * addComment and delCommendAndPraise work on; it is null until set or until the first
	 * addComment.
	 */
	public List<CommentPraise> getContent1() {
		return content1;
	}

	/**
	 * Replaces the list outright; later addComment calls add to the list passed in here.
	 */
	public void setContent1(List<CommentPraise> content1) {
		this.content1 = content1;
	}

	@Override
	public String toString() {
		// Builds a multi-line log string: a newline character precedes most fields, and content1,
		// images and mSelectedImage print through their own toString, so each ImageModel adds
		// lines of its own.
		return "DynamicInfo{" +
				"id=" + id +
				", fid='" + fid + '\'' +
				", friend_id='" + friend_id + '\'' +
				'\n'+", u_id='" + u_id + '\'' +
				", is_id='" + is_id + '\'' +
				", small='" + small + '\'' +
				'\n'+", thumb='" + thumb + '\'' +
				'\n'+", content='" + content + '\'' +
				'\n'+", createtime='" + createtime + '\'' +
				'\n'+", lat='" + lat + '\'' +
				", lon='" + lon + '\'' +
				", posttime='" + posttime + '\'' +
				'\n'+", staytime='" + staytime + '\'' +
				'\n'+", location='" + location + '\'' +
				'\n'+", nickname='" + nickname + '\'' +
				'\n'+", filePath='" + filePath + '\'' +
				'\n'+", phonenum='" + phonenum + '\'' +
				'\n'+", UUID='" + UUID + '\'' +
				'\n'+", image='" + image + '\'' +
				'\n'+", thumbUrl='" + thumbUrl + '\'' +
				'\n'+", smallUrl='" + smallUrl + '\'' +
				'\n'+", image1='" + image1 + '\'' +
				'\n'+", thumbUrl1='" + thumbUrl1 + '\'' +
				'\n'+", smallUrl1='" + smallUrl1 + '\'' +
				'\n'+", image2='" + image2 + '\'' +
				'\n'+", thumbUrl2='" + thumbUrl2 + '\'' +
				'\n'+", smallUrl2='" + smallUrl2 + '\'' +
				'\n'+", image3='" + image3 + '\'' +
				'\n'+", thumbUrl3='" + thumbUrl3 + '\'' +
				'\n'+", smallUrl3='" + smallUrl3 + '\'' +
				'\n'+", image4='" + image4 + '\'' +
				'\n'+", thumbUrl4='" + thumbUrl4 + '\'' +
				'\n'+", smallUrl4='" + smallUrl4 + '\'' +
				'\n'+", image5='" + image5 + '\'' +
				'\n'+", thumbUrl5='" + thumbUrl5 + '\'' +
				'\n'+", smallUrl5='" + smallUrl5 + '\'' +
				'\n'+", image6='" + image6 + '\'' +
				'\n'+", thumbUrl6='" + thumbUrl6 + '\'' +
				'\n'+", smallUrl6='" + smallUrl6 + '\'' +
				'\n'+", image7='" + image7 + '\'' +
				'\n'+", thumbUrl7='" + thumbUrl7 + '\'' +
				'\n'+", smallUrl7='" + smallUrl7 + '\'' +
				'\n'+", image8='" + image8 + '\'' +
				'\n'+", thumbUrl8='" + thumbUrl8 + '\'' +
				'\n'+", smallUrl8='" + smallUrl8 + '\'' +
				'\n'+", content1=" + content1 +
				'\n'+", images=" + images +
				'\n'+", mSelectedImage=" + mSelectedImage +
				'\n'+'}';
	}
}
