/*
 * Declares an empty class with no fields or methods.
 */
package com.fennolix.contacthelpers;

public class ContactsSyncAdapterService {
}
