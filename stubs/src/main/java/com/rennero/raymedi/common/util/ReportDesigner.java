/* STAND-IN: for the report engine's designer (com.rennero.raymedi.common.util), which the
 * report screens keep in the session under "ReportDesigner". The report engine is not
 * part of this project; nothing here calls a member of it. */
package com.rennero.raymedi.common.util;

public class ReportDesigner {
}
