package com.zalralix.telephony.uc.contacts;

import java.io.Serializable;

/**
 * This class is used to filter Mx Users and configure filtered contact lists.
 * This facilitates the use of a single contact list with specific users being
 * displayed, hidden etc.
 */
public class UserFilter implements Serializable
{
    /**
     * Kept fixed so filters serialized earlier still deserialize; change it only when a field
     * change breaks that compatibility.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Boolean filters are three-state: true keeps only matching users, false removes them, and
     * null means the filter is ignored.
     */
    private Boolean mCallable;

    private Boolean mFavourited;

    /**
     * Case-insensitive matching and sorting after filtering are both on unless a caller turns them
     * off.
     */
    private boolean mIgnoreCase = true;

    private String mFilterName;

    private boolean mSortAfterFilter = true;

    private Boolean mSameNetwork;

    private Boolean mSameNetworkAndCallable;

    private Boolean mOtherUsers;

    /**
     * Null turns off group filtering. No constructor sets it, so every new filter starts with no
     * group.
     */
    private String mGroupId;

    /**
     * @param initialSetting The setting to assign to each filter when this
     * object is created. Passing in a single value allows all filters to be
     * turned on or off.
     */
    public UserFilter(Boolean initialSetting)
    {
        // All five three-state filters get the same value. The group ID stays null, and
        // ignore-case and sort stay true.
        setFavourited(initialSetting);
        setCallable(initialSetting);
        setSameNetwork(initialSetting);
        setSameNetworkAndCallable(initialSetting);
        mOtherUsers = initialSetting;
        // Empty rather than null, because setFilterName calls trim() on its argument.
        setFilterName("");
    }

    /**
     * @param nameFilter the string to filter names ( includes search by phone
     * number, full name and MSISDN)
     * @param favourited filter by favourited state
     * @param callable filter by callable state, null = show all
     */
    public UserFilter(String nameFilter, Boolean favourited, Boolean callable)
    {
        // This constructor leaves the same-network, same-network-and-callable and other-users
        // filters null, so they are ignored.
        setFavourited(favourited);
        setCallable(callable);

        // Null is mapped to an empty string because setFilterName would throw NullPointerException
        // on null.
        if (nameFilter == null)
        {
            setFilterName("");
        }
        else
        {
            setFilterName(nameFilter);
        }
    }

    /**
     * If ignore case is enabled then the filter is done in a case-insensitive
     * way
     * 
     * @param ignore true to ignore case
     */
    public void setIgnoreCase(boolean ignore)
    {
        mIgnoreCase = ignore;
    }

    /**
     * If it set to true the contact list will be sorted by name after the
     * filter is applied
     * 
     * @param sortAfterFilter true to sort by name after applying the filters
     */
    public void setSortAfterFilter(boolean sortAfterFilter)
    {
        mSortAfterFilter = sortAfterFilter;
    }

    /**
     * Indicates if the filtered list should be sorted
     * 
     * @return true if the filtered list should be sorted
     */
    public boolean isSortAfterFilter()
    {
        return mSortAfterFilter;
    }

    /**
     * True if the filter should ignore case
     * 
     * @return true if the filter should be case insensitive
     */
    public boolean isIgnoreCase()
    {
        return mIgnoreCase;
    }

    /**
     * Gets the filter name it is used to filter the user names
     * 
     * @return The name filter
     */
    public String getFilterName()
    {
        return mFilterName;
    }

    /**
     * Sets the filter name it is used to filter the user names should not be
     * null
     * 
     * @param filterName should not be null (use an empty string if you do not
     * want to filter by the user name)
     */
    public void setFilterName(String filterName)
    {
        // Surrounding whitespace is dropped, so "  ann " is stored as "ann". A null argument
        // throws NullPointerException.
        mFilterName = filterName.trim();
    }

    /**
     * Gets the filter used to filter the favorite users <false> to filter out
     * favorites <true> to filter in favorites <null> to be ignored
     * 
     * @return The filter application
     */
    public Boolean getFavourited()
    {
        return mFavourited;
    }

    /**
     * Sets the filter used to filter the favorite users <false> to filter out
     * favorites <true> to filter in favorites <null> to be ignored
     * 
     * @param favourited false to filter out favorites true to filter in
     * favorites
     */
    public void setFavourited(Boolean favourited)
    {
        mFavourited = favourited;
    }

    /**
     * Gets the filter used to filter the callable users <false> to filter out
     * callables <true> to filter in callables <null> to be ignored
     * 
     * @return the callable filter
     */
    public Boolean getCallable()
    {
        return mCallable;
    }

    /**
     * Sets the filter used to filter the callable users <false> to filter out
     * callables <true> to filter in callable <null> to be ignored
     * 
     * @param applicationFilter false to filter out callables true to filter in
     * callables
     */
    public void setCallable(Boolean applicationFilter)
    {
        mCallable = applicationFilter;
    }

    public Boolean getSameNetwork()
    {
        return mSameNetwork;
    }

    public void setSameNetwork(Boolean sameNetwork)
    {
        mSameNetwork = sameNetwork;
    }

    public void setSameNetworkAndCallable(Boolean value)
    {
        mSameNetworkAndCallable = value;
    }

    /**
     * Takes a primitive and boxes it, so after this call mOtherUsers is never null.
     */
    public void setOtherUsers(boolean bOther)
    {
        mOtherUsers = bOther;
    }

    public Boolean getOtherUsers()
    {
        return mOtherUsers;
    }

    public Boolean getSameNetworkAndCallable()
    {
        return mSameNetworkAndCallable;
    }

    /**
     * To enable filter by conference group
     * @return Group ID that the user belongs to or null
     */
    public String getGroupId()
    {
        return mGroupId;
    }

    /**
     * Sets the group ID to filter by or null to disable filtering by conference
     * group.
     * @param groupId Group ID that the user belongs to, or null to disable.
     */
    public void setGroupId(String groupId)
    {
        mGroupId = groupId;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Only the name, callable, same-network and group ID filters appear here; the other
        // settings are left out.
        return "[name=" + mFilterName + "] [appuser=" + mCallable + "] [nw=" + mSameNetwork + "] [gid=" + mGroupId + "]";
    }
}
