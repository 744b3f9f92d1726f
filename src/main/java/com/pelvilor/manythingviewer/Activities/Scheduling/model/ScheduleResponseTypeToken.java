/*
 * A named TypeToken subclass that supplies the full ScheduleResponse type to Gson calls that take
 * a Type.
 */
package com.pelvilor.manythingviewer.Activities.Scheduling.model;

import com.google.gson.reflect.TypeToken;

public final class ScheduleResponseTypeToken extends TypeToken<ScheduleResponse> {}
