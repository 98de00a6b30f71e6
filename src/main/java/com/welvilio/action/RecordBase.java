package com.welvilio.action;

/** Common base of the custom-data recorders. */
abstract class RecordBase {
}
