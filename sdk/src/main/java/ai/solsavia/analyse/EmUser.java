/*
 * Collects optional profile attributes for one user through setters. When track is called, it
 * sends whichever attributes are set as a single "#user_set" user operation through
 * AnalyseManager. The fields are not cleared after track, so a later call sends the earlier values
 * again along with any new ones.
 */
package ai.solsavia.analyse;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.code.ValidationPatterns;
import ai.solsavia.common.log.DevLogKt;

import java.util.Date;

import org.json.JSONObject;

public class EmUser {
    /**
     * Integer codes that Gender wraps and that go out in the "#gender" attribute. The private
     * constructor keeps this a holder of constants only.
     */
    public static class GenderValue {
        public static final int FEMALE = 2;
        public static final int MALE = 1;
        public static final int OTHER = 3;
        public static final int UNKNOWN = 0;

        private GenderValue() {
        }
    }

    public enum Gender {
        UNKNOWN(GenderValue.UNKNOWN),
        MALE(GenderValue.MALE),
        FEMALE(GenderValue.FEMALE),
        OTHER(GenderValue.OTHER);
        private final int value;

        Gender(int type) {
            this.value = type;
        }

        /**
         * Maps a stored code back to a constant. Any code outside 0 to 3, for example 7 or -1,
         * falls to UNKNOWN instead of failing.
         */
        public static Gender of(int type) {
            switch (type) {
                case GenderValue.MALE:
                    return MALE;
                case GenderValue.FEMALE:
                    return FEMALE;
                case GenderValue.OTHER:
                    return OTHER;
                case GenderValue.UNKNOWN:
                    return UNKNOWN;
                default:
                    return UNKNOWN;
            }
        }

        public int value() {
            return value;
        }
    }

    private String mFirstName;
    private String mLastName;
    private String mFullName;
    private Gender mGender;
    private String mEmail;
    private String mPhone;
    private Date mDateOfBirth;

    /**
     * An address that does not match EMAIL_PATTERN is only logged. Any earlier accepted address
     * stays in mEmail.
     */
    public void setEmail(String email) {
        if (!ValidationPatterns.EMAIL_PATTERN.matcher(email).matches()) {
            DevLogKt.logW("EmUser setEmail return, Invalid email: " + email);
            return;
        }

        mEmail = email;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        mDateOfBirth = dateOfBirth;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    /**
     * Each attribute is added under its "#"-prefixed key only when non-null, so unset fields are
     * left out rather than sent as null. Gender goes out as its int code, for example FEMALE as 2.
     */
    public void track() {
        try {
            JSONObject jsonObject = new JSONObject();

            if (mFirstName != null) {
                jsonObject.put("#first_name", mFirstName);
            }

            if (mLastName != null) {
                jsonObject.put("#last_name", mLastName);
            }

            if (mFullName != null) {
                jsonObject.put("#full_name", mFullName);
            }

            if (mGender != null) {
                jsonObject.put("#gender", mGender.value());
            }

            if (mEmail != null) {
                jsonObject.put("#email", mEmail);
            }

            if (mPhone != null) {
                jsonObject.put("#phone", mPhone);
            }

            if (mDateOfBirth != null) {
                jsonObject.put("#dob", mDateOfBirth);
            }

            // With no attribute set, the method returns before reaching AnalyseManager, so no
            // empty "#user_set" operation is sent.
            if (jsonObject.length() == 0) {
                DevLogKt.logD("EmUser track user return, no attribute change.");
                return;
            }

            AnalyseManager.getInstance().userOperation("#user_set", jsonObject);
        } catch (Exception e) {
        }
    }

}
