/*
 * Event that holds one dynamic in two shapes, a PostDynamicModel and a
 * ResponseDynamicModel.OneOfDynamics, and keeps them paired. Setting either shape rebuilds the
 * other from its fields. The getters return whichever shape was last set or derived, so a receiver
 * can use either form.
 */
package com.calderio.met.event;

import com.calderio.met.model.PostDynamicModel;
import com.calderio.met.model.ResponseDynamicModel;

import java.util.UUID;

/**
 * 传递新创建的动态事件
 */
public class DeliverNewPostDynamicEvent {

	private PostDynamicModel pdm;
	private ResponseDynamicModel.OneOfDynamics content;

	public PostDynamicModel getPdm() {
		return pdm;
	}

	public void setPdm(PostDynamicModel pdm) {
		this.pdm = pdm;
		// OneOfDynamics is a non-static inner class, so it has to be created through a
		// ResponseDynamicModel instance.
		this.content = new ResponseDynamicModel().new OneOfDynamics();
		// pdm is read at once, so setPdm needs a non-null model.
		content.content = pdm.getContentDynamic();
		content.thumbUrl = pdm.getContentDynamicThumbUrl();
		content.is_id = pdm.getIs_id();
		content.u_id = pdm.getuId();
		content.posttime = pdm.getPostTime();
		content.staytime = pdm.getStayTime();
		content.location = pdm.getLocation();
		content.nickname = pdm.getNickName();
		content.fid = pdm.getFid();
		content.small = pdm.getImageHeaderUrl();
		content.filePath = pdm.getContentDynamicUrl();
		content.UUID = pdm.getUUID();

	}

	public ResponseDynamicModel.OneOfDynamics getContent() {
		return content;
	}

	public void setContent(ResponseDynamicModel.OneOfDynamics content) {
		this.content = content;

		this.pdm = new PostDynamicModel();
		pdm.setFid(content.fid);
		pdm.setIs_id(content.is_id);
		pdm.setNickName(content.nickname);
		pdm.setuId(content.u_id);
		pdm.setPostTime(content.posttime);
		pdm.setLocation(content.location);
		pdm.setContentDynamic(content.content);
		// The success flag is set to "0" here whatever content holds.
		pdm.setIsPostSuccess("0");
		pdm.setContentDynamicUrl(content.image);
		pdm.setContentDynamicThumbUrl(content.thumbUrl);
		pdm.setContentDynamicSmallUrl(content.smallUrl);
		pdm.setStayTime(content.staytime);
		pdm.setImageHeaderUrl(content.small);
		// content.UUID is kept; a new random UUID is made only when content has none.
		pdm.setUUID(content.UUID != null ? content.UUID : UUID.randomUUID().toString());
	}
}
