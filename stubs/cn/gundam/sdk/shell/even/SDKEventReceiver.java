package cn.gundam.sdk.shell.even;

/**
 * Stand-in for the UC game SDK's event receiver: subclasses mark their handlers with @Subscribe.
 */
public abstract class SDKEventReceiver {
}
