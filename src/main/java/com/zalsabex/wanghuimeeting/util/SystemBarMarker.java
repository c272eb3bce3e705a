/*
 * Empty package-private type with no members.
 */
package com.zalsabex.wanghuimeeting.util;

class SystemBarMarker {
}
