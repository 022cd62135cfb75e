package com.alvator.nautamessenger;

import java.util.regex.Pattern;

/**
 * Checks a bare e-mail address such as user@nauta.cu (no display name, no angle brackets).
 */
public class EmailAddressValidator {

    private static final Pattern ADDRESS = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+$");

    public EmailAddressValidator() {
    }

    public boolean isValidAddressOnly(String address) {
        return address != null && ADDRESS.matcher(address.trim()).matches();
    }
}
