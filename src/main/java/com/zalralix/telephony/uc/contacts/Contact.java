/*
 * Holds one contact's id, names, phone numbers and email addresses, and derives display text from
 * them. The full name falls back to given plus last name, and the label falls back further to the
 * first email address, then the first phone number. The plain getters hand out the live internal
 * lists, while the sorted getters build copies ordered by type and then by value.
 */
package com.zalralix.telephony.uc.contacts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Contact implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String KEY_ID				= 				"id";
	public static final String KEY_COMPONENTS		=				"components";
	public static final String KEY_FULLNAME			=				"fn";
	public static final String KEY_NAME				=				"n";
	public static final String KEY_NAME_SURNAME		=				"surname";
	public static final String KEY_NAME_GIVEN		=				"given";
	public static final String KEY_FULLNAME_TEXT	=				"text";
	
    private String mGivenName;
    private String mLastName;
    private String mFullName;
    private String mContactId;
    
    protected ArrayList<PhoneNumber> mPhoneNumbers;
    protected ArrayList<EmailAddress> mEmailAddresses;
    
    /**
     * Null names become empty strings so that getFullName joins them into "" rather than "null".
     * For example, ("7", null, "Smith") gives "Smith" after the trim. mFullName stays null, so the
     * full name is always derived.
     */
    public Contact(String _contactId, String _fName, String _lName) {
        mGivenName = (_fName == null) ? "" : _fName;
        mLastName = (_lName == null) ? "" : _lName;
        mContactId = _contactId;
        mPhoneNumbers = new ArrayList<PhoneNumber>();
        mEmailAddresses = new ArrayList<EmailAddress>();
    }
    
    /**
     * Given and last names start empty, so a null or empty _fullName makes getFullName return ""
     * and getLabel fall back to contact details.
     */
    public Contact(String _contactId, String _fullName) {
        mGivenName = "";
        mLastName = "";
        mFullName = _fullName;
        mContactId = _contactId;
        mPhoneNumbers = new ArrayList<PhoneNumber>();
        mEmailAddresses = new ArrayList<EmailAddress>();
    }
    
    public String getLastName() {
    	return mLastName;
    }
    
    public String getGivenName() {
    	return mGivenName;
    }

    /**
     * A set but empty mFullName counts as absent. The trim drops the joining space when one part
     * is empty, so given "Ann" with last "" gives "Ann".
     */
    public String getFullName() {
    	if (mFullName == null || mFullName.equals("")) {
    		return (mGivenName + " " + mLastName).trim();
    	} else {
    		return mFullName;
    	}
    }
    
    /**
     * Example: with no names, emails ["a@x"] and phones ["123"], this returns "a@x". With no
     * emails it returns "123", and with neither it returns "...".
     */
    public String getLabel() {
    	if("".equals(getFullName())) {
		    if(!getEmailAddressesAsStrings().isEmpty()) {
		        return getEmailAddressesAsStrings().get(0);
		    } else if (!(getPhoneNumbersAsStrings().isEmpty())) {
		        return getPhoneNumbersAsStrings().get(0);
		    } else {
		        return "...";
		    }
		} else {
		    return getFullName();
		}
    }
    
    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public void setLastName(String _lName) {
        mLastName = _lName;
    }
    
    public void setGivenName(String _fName) {
        mGivenName = _fName;
    }

    public void setContactId(String _id) {
        mContactId = _id;
    }
    
    public void clearEmailAddresses() {
    	mEmailAddresses.clear();
    }
    
    public void clearPhoneNumbers() {
    	mPhoneNumbers.clear();
    }
    
    /**
     * Null or empty strings are dropped silently, as in the next overload. The object overloads
     * and addPhoneNumber(String) add whatever they are given.
     */
    public void addEmailAddress(String email, String type) {
        if (email != null && email.length() > 0)
            mEmailAddresses.add(new EmailAddress(email, type));
    }
    
    public void addEmailAddress(String email) {
        if (email != null && email.length() > 0)
            mEmailAddresses.add(new EmailAddress(email));
    }
    
    public void addEmailAddress(EmailAddress email) {
        mEmailAddresses.add(email);
    }
    
    public void addPhoneNumber(PhoneNumber number) {
        mPhoneNumbers.add(number);
    }
    
    public void addPhoneNumber(String number) {
        mPhoneNumbers.add(new PhoneNumber(number));
    }    
    
    public String getContactId() {
        return mContactId;
    }    

    /**
     * This is the internal list, so changes made by the caller change the contact.
     */
    public ArrayList<PhoneNumber> getPhoneNumbers() {
        return mPhoneNumbers;
    }

	/**
	 * Lists of zero or one element come back as the internal list itself, and longer lists as a
	 * sorted copy. Callers therefore only sometimes share the contact's list.
	 */
	public ArrayList<PhoneNumber> getSortedPhoneNumbers() {
		if (mPhoneNumbers == null) {
			return null;
		} else if (mPhoneNumbers.size() < 2) {
			return getPhoneNumbers(); // no point sorting one element
		}
		ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>(getPhoneNumbers());
		Collections.sort(phoneNumbers, new Comparator<PhoneNumber>() {
			@Override
			public int compare(final PhoneNumber lhs, final PhoneNumber rhs) {
				// Numbers are ordered by type first, and within the same type by textual
				// comparison. For example, "1000" sorts before "555" because characters, not
				// values, are compared.
				if (lhs.getType().equals(rhs.getType())) {
					return lhs.getTextualNumber().compareTo(rhs.getTextualNumber());
				} else {
					// group the numbers by type
					return lhs.getType().compareTo(rhs.getType());
				}
			}
		});
		return phoneNumbers;
	}

    /**
     * Keeps only numbers whose ucid is non-null and non-empty, in insertion order. The result is
     * always a new list, and it is empty when none qualify.
     */
    public ArrayList<PhoneNumber> getPhoneNumbersWithUcids() {
    	ArrayList<PhoneNumber> ucidPhoneNums = new ArrayList<PhoneNumber>();
    	if(mPhoneNumbers != null && mPhoneNumbers.size() != 0) {
    		for(PhoneNumber num : mPhoneNumbers) {
    			if(num.getUcid() != null && num.getUcid().length() > 0) {
    				ucidPhoneNums.add(num);
    			}
    		}
    	}
    	return ucidPhoneNums;
    }
    
    public ArrayList<EmailAddress> getEmailAddresses() {
        return mEmailAddresses;
    }

	/**
	 * Builds a new list of the addresses in insertion order, so changing it does not affect the
	 * contact.
	 */
	public ArrayList<String> getEmailAddressesAsStrings() {
		ArrayList<String> toReturn = new ArrayList<String>();
		if (getEmailAddresses() != null) {
			for (EmailAddress e : getEmailAddresses()) {
				toReturn.add(e.getAddress());
			}
		}
		return toReturn;
	}

	public ArrayList<String> getSortedEmailAddressesAsStrings() {
		ArrayList<EmailAddress> eas = getEmailAddresses();
		// Unlike getSortedPhoneNumbers, every path returns a new list of strings, never the
		// internal list.
		if (eas == null || eas.size() < 2) { // no sorting for 0-1 elements
			return getEmailAddressesAsStrings();
		} else {
			ArrayList<String> toReturn = new ArrayList<String>();
			ArrayList<EmailAddress> emailAddresses = new ArrayList<EmailAddress>(eas);
			Collections.sort(emailAddresses, new Comparator<EmailAddress>() {
				@Override
				public int compare(final EmailAddress lhs, final EmailAddress rhs) {
					if (lhs.getType().equals(rhs.getType())) {
						return lhs.getAddress().compareTo(rhs.getAddress());
					} else {
						return lhs.getType().compareTo(rhs.getType());
					}
				}
			});
			for (EmailAddress addies : emailAddresses) {
				toReturn.add(addies.getAddress());
			}
			return toReturn;
		}
	}

	public ArrayList<String> getPhoneNumbersAsStrings() {
		ArrayList<String> toReturn = new ArrayList<String>();
		if(getPhoneNumbers() != null) {
			for(PhoneNumber pn : getPhoneNumbers()) {
				toReturn.add(pn.getTextualNumber());
			}
		} 
		return toReturn;
	}
    
    /**
     * Uses the given and last name fields only, so a contact built from a full name shows blank
     * names here.
     */
    public String toString() {
        return "ID: " + mContactId + " Name: " + mGivenName + " " + mLastName;
    }

}
