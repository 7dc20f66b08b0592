/*
 * Builds the ORDER BY and LIMIT tail of a query that reads results in pages of desiredLimit rows;
 * the page number goes to generateStatement, while setIndex and getIndex only store a page number
 * for callers.
 */
package com.zalralix.telephony.uc.db;

public class ResultSetLimiter {

	private boolean mGoBackwards;
	private int mDesiredLimit;
	private String mOrderByCol;
	private int mIndex = 0;
	private boolean mOmitOrderBy;

	/**
	 * Class for constructing LIMIT statements usable within Android's
	 * CursorLoaders.
	 * 
	 * @param desiredLimit
	 *            the max number of results to fetch.
	 * @param orderByCol
	 *            the column to order by or the whole ORDER BY statement,
	 *            depending on value of omitOrderBy.
	 * @param goBackwards
	 *            whether the ORDER BY is ASC or DESC
	 * @param omitOrderBy
	 *            whether to omit the words "ORDER BY ". If the orderByCol
	 *            parameter is a complete statement, set this to true, if it's
	 *            simply a col name, set to false.
	 */
	public ResultSetLimiter(int desiredLimit, String orderByCol, boolean goBackwards, boolean omitOrderBy) {
		mGoBackwards = goBackwards;
		mDesiredLimit = desiredLimit;
		mOrderByCol = orderByCol;
		mOmitOrderBy = omitOrderBy;
	}

	public int getDesiredLimit() {
		return mDesiredLimit;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * Offset is page size times page number, e.g. limit 20, index 2, column sent_ts, backwards and
	 * omitOrderBy false give "ORDER BY sent_ts DESC LIMIT 40, 20"; index 0 gives the first page.
	 * It reads the argument, not mIndex.
	 */
	public String generateStatement(int index) {
		StringBuilder builder = new StringBuilder();

		if (!mOmitOrderBy) {
			builder.append("ORDER BY ");
		}

		builder.append(mOrderByCol).append(" ").append((mGoBackwards ? "DESC" : "ASC"));

		builder.append(" LIMIT ").append(String.valueOf(mDesiredLimit * index)).append(", ").append(String.valueOf(mDesiredLimit));

		return builder.toString();
	}

}
