/*
 * Abstract base for web reporter action forms that adds nothing to the common core action form.
 */
package com.rennero.raymedi.webreporter.base;

import com.rennero.raymedi.common.base.CommonCoreActionForm;

public abstract class CoreActionForm extends CommonCoreActionForm
{
}
