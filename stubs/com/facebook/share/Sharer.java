/* Stand-in for the Facebook SDK's Sharer: only its Result, which carries the id of the post. */
package com.facebook.share;

public interface Sharer
{
	class Result
	{
		private final String mPostId;

		public Result(String postId)
		{
			mPostId = postId;
		}

		public String getPostId()
		{
			return mPostId;
		}
	}
}
