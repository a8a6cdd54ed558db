/*
 * Action strings for Android broadcast intents, each placed under the app package followed by
 * .broadcast. Being interface fields, they are implicitly public static final.
 */
package ru.zenrenix.taxi064.consts;

public interface IBroadcast
{
	String ROUTE_COMPLETE = "ru.zenrenix.taxi064.broadcast.routecomplete";
	String ROUTE_CANCEL = "ru.zenrenix.taxi064.broadcast.routecancel";
	String ROUTE_FAILED = "ru.zenrenix.taxi064.broadcast.routefailed";
	String MESSAGE_IS_DELIVERED = "ru.zenrenix.taxi064.broadcast.messageisdelivered";
	String DOWNLOAD_FAILED = "ru.zenrenix.taxi064.broadcast.downloadfailed";
	String DIALOG_DOWNLOAD_DISMISS = "ru.zenrenix.taxi064.broadcast.dialogdownloaddismiss";
	String TMDRIVER_NEED_TO_UPDATE = "ru.zenrenix.taxi064.broadcast.tmdriverneedtoupdate";
	String TMDRIVER_DONT_UPDATE = "ru.zenrenix.taxi064.broadcast.tmdriverdontupdate";
	String DIALOG_UPDATE_DISMISS = "ru.zenrenix.taxi064.broadcast.dialogupdatedismiss";

}
