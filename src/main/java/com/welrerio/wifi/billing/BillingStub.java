/*
 * Empty public class in the billing package with no members.
 */
package com.welrerio.wifi.billing;

public class BillingStub {
}
