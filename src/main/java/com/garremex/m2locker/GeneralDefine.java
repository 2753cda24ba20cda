/*
 * Holds the fixed values shared across the app: three-byte command frames sent to the lock device,
 * the byte codes it may answer with, user-type and lock-state numbers, and the strings used as
 * broadcast actions and as keys for stored or passed data. The class has no methods and no mutable
 * fields of its own, so callers read these constants directly and compare incoming bytes against
 * them. The command arrays are static objects shared by every caller.
 */
package com.garremex.m2locker;

/**
 * Chua cac dinh nghia chung cua chuong trinh
 * - M2LOCK_HEAD: Header cua msg trao doi voi thiet bi M2Lock
 * - CMD_XXX: Danh sach cac command gui cho thiet bi
 * - TYPE_XXX: Loai user
 * - RSP_XXX: Danh sach cac response tra ve tu thiet bi
 * - LOCK_STATE_XXX: Trang thai dong mo hien tai
 *
 * - ACTION_XXX: Broadcast action
 * - CURRENT_INDEX ...: String key de luu tren backup, tuy chon, broadcast
 */
public class GeneralDefine {
    // m2locker device message:
    public static final byte M2LOCK_HEAD = (byte) 0xc2;

    /**
     * Each command is three bytes: the header, a command byte, and that byte's bitwise complement.
     * For example, 0x01 pairs with 0xfe and 0x02 with 0xfd, so the last two bytes always XOR to
     * 0xff. The (byte) casts are needed because values above 0x7f do not fit Java's signed byte
     * without one.
     */
    public static final byte[] CMD_LOCK = {M2LOCK_HEAD, 0x01, (byte) 0xfe};
    public static final byte[] CMD_OPEN = {M2LOCK_HEAD, 0x02, (byte) 0xfd};
    public static final byte[] CMD_CHECK = {M2LOCK_HEAD, 0x03, (byte) 0xfc};
    public static final byte[] CMD_ADD = {M2LOCK_HEAD, 0x05, (byte) 0xfa};
    public static final byte[] CMD_LIST = {M2LOCK_HEAD, 0x06, (byte) 0xf9};
    public static final byte[] CMD_DEL = {M2LOCK_HEAD, 0x07, (byte) 0xf8};
    public static final byte[] CMD_BD = {M2LOCK_HEAD, 0x08, (byte) 0xf7};
    public static final byte[] CMD_MASTER_PW = {M2LOCK_HEAD, 0x09, (byte) 0xf6};
    public static final byte[] CMD_BK_BD = {M2LOCK_HEAD, 0x0a, (byte) 0xf5};
    public static final byte[] CMD_BK_TO_MASTER = {M2LOCK_HEAD, 0x0c, (byte) 0xf3};
    public static final byte[] CMD_CHANGE_PW = {M2LOCK_HEAD, 0x0e, (byte) 0xf1};
    public static final byte[] CMD_SET_TIME = {M2LOCK_HEAD, 0x0f, (byte) 0xf0};
    public static final byte[] CMD_SET_ACC_TIME = {M2LOCK_HEAD, 0x10, (byte) 0xef};
    public static final byte[] CMD_GET_RTC = {M2LOCK_HEAD, 0x11, (byte) 0xee};
    public static final byte[] CMD_PW_TO_CFG = {M2LOCK_HEAD, 0x12, (byte) 0xed};
    public static final byte[] CMD_CHANGE_BK = {M2LOCK_HEAD, 0x13, (byte) 0xec};
    public static final byte[] CMD_VERSION = {M2LOCK_HEAD, 0x14, (byte) 0xeb};

    /**
     * Follows the same frame layout as the commands above, with 0xaa as the command byte and its
     * complement 0x55 after it.
     */
    public static final byte[] CMD_TEST = {M2LOCK_HEAD, (byte) 0xaa, (byte) 0x55};

    /**
     * User types run from 0 to 4 and are plain bytes, so they can be compared directly with a byte
     * taken from a response.
     */
    public static final byte TYPE_UNKNOW = 0;
    public static final byte TYPE_MASTER = 1;
    public static final byte TYPE_BACKUP = 2;
    public static final byte TYPE_CONTROLLER = 3;
    public static final byte TYPE_END_USER = 4;

    /**
     * Response codes all lie between 0x81 and 0x97, and no constant here uses 0x8a. Because Java
     * bytes are signed, these hold negative values (0x81 is -127). A byte read from a buffer
     * therefore matches them as is, but an int from a stream read (0 to 255) must be cast to byte
     * before comparing.
     */
    public static final byte RSP_RESEND = (byte) 0x97;
    public static final byte RSP_VERSION = (byte) 0x96;
    public static final byte RSP_BD_EXIST = (byte) 0x95;
    public static final byte RSP_BK_CHANGED = (byte) 0x94;
    public static final byte RSP_PW_ACP_TO_CFG = (byte) 0x93;
    public static final byte RSP_SET_RTC = (byte) 0x92;
    public static final byte RSP_SET_ACCESS = (byte) 0x91;
    public static final byte RSP_DELETED = (byte) 0x90;
    public static final byte RSP_RTC_TIME = (byte) 0x8f;
    public static final byte RSP_ACCESS_DENIED = (byte) 0x8e;
    public static final byte RSP_PW_SAVED = (byte) 0x8d;
    public static final byte RSP_BK_IS_MASTER = (byte) 0x8c;
    public static final byte RSP_LIST_DONE = (byte) 0x8b;
    public static final byte RSP_PW_ERROR = (byte) 0x89;
    public static final byte RSP_USER_TYPE = (byte) 0x88;
    public static final byte RSP_ASK_MASTER_PW = (byte) 0x86;
    public static final byte RSP_ASK_BK_BD = (byte) 0x87;
    public static final byte RSP_ASK_BD = (byte) 0x85;
    public static final byte RSP_ADDED = (byte) 0x84;
    public static final byte RSP_WARNING = (byte) 0x83;
    public static final byte RSP_OPEN = (byte) 0x82;
    public static final byte RSP_LOCK = (byte) 0x81;

    /**
     * Lock states are ints, not bytes, and are kept separate from the response codes. Zero means
     * unknown, so an int field that was never assigned reads as the unknown state by default.
     */
    public static final int LOCK_STATE_UNKNOW = 0;
    public static final int LOCK_STATE_LOCK = 1;
    public static final int LOCK_STATE_OPEN = 2;
    public static final int LOCK_STATE_WARNING = 3;
    public static final int LOCK_STATE_DENIED = 4;

    // Hang so dung cho goi Broadcast intent
    public static final String ACTION_BT_CONNECT_FAIL = "com.garremex.m2locker.ACTION_BT_CONNECT_FAIL";
    public static final String ACTION_BT_CONNECTED = "com.garremex.m2locker.ACTION_BT_CONNECTED";
    public static final String ACTION_BT_CONNECT_LOST = "com.garremex.m2locker.ACTION_BT_CONNECT_LOST";
    public static final String ACTION_BT_CONNECTING = "com.garremex.m2locker.ACTION_BT_CONNECTING";
    public static final String ACTION_BT_RECEIVE = "com.garremex.m2locker.ACTION_BT_RECEIVE";

    public static final String ACTION_LIST_ACTIVITY = "com.garremex.m2locker.ACTION_LIST_ACTIVITY";
    public static final String ACTION_BACKUP_BD = "com.garremex.m2locker.ACTION_BACKUP_BD";

    /**
     * One action reports a failed command, while the ACTION_RSP_ group below carries device
     * responses for screens to react to.
     */
    public static final String ACTION_COMMAND_ERROR = "com.garremex.m2locker.ACTION_COMMAND_ERROR";

    public static final String ACTION_RSP_VERSION = "com.garremex.m2locker.ACTION_RSP_VERSION";
    public static final String ACTION_RSP_BACKUP_EXIST = "com.garremex.m2locker.ACTION_RSP_BACKUP_EXIST";
    public static final String ACTION_RSP_BK_CHANGED = "com.garremex.m2locker.ACTION_RSP_BK_CHANGED";
    public static final String ACTION_RSP_PW_ACP_TO_CFG = "com.garremex.m2locker.ACTION_RSP_PW_ACP_TO_CFG";
    public static final String ACTION_RSP_SET_ACCESS = "com.garremex.m2locker.ACTION_RSP_SET_ACCESS";
    public static final String ACTION_RSP_DELETED = "com.garremex.m2locker.ACTION_RSP_DELETED";
    public static final String ACTION_RSP_PW_SAVED = "com.garremex.m2locker.ACTION_RSP_PW_SAVED";
    public static final String ACTION_RSP_BK_IS_MASTER = "com.garremex.m2locker.ACTION_RSP_BK_IS_MASTER";
    public static final String ACTION_RSP_LIST_DONE = "com.garremex.m2locker.ACTION_RSP_LIST_DONE";
    public static final String ACTION_RSP_PW_ERROR = "com.garremex.m2locker.ACTION_RSP_PW_ERROR";
    public static final String ACTION_RSP_ASK_MASTER_PW = "com.garremex.m2locker.ACTION_RSP_ASK_MASTER_PW";
    public static final String ACTION_RSP_ASK_BK_BD = "com.garremex.m2locker.ACTION_RSP_ASK_BK_BD";
    public static final String ACTION_RSP_USER_EXIST = "com.garremex.m2locker.ACTION_RSP_USER_EXIST";

    public static final String ACTION_CHANGE_AUTOCLOSE = "com.garremex.m2locker.ACTION_CHANGE_AUTOCLOSE";
    public static final String ACTION_CHANGE_AUTOOPEN = "com.garremex.m2locker.ACTION_CHANGE_AUTOOPEN";

    /**
     * These strings serve as keys rather than actions. They name values placed into intents or
     * saved settings, so a writer and a reader must use the same constant.
     */
    public static final String DEVICE_NAME = "com.garremex.m2locker.DEVICE_NAME";
    public static final String DEVICE_ADDRESS = "com.garremex.m2locker.DEVICE_ADDRESS";
    public static final String DEVICE_DATA = "com.garremex.m2locker.DEVICE_DATA";
    public static final String CFG_DATA = "com.garremex.m2locker.CFG_DATA";
    public static final String CFG_DATA_TIMEOUT1 = "com.garremex.m2locker.CFG_DATA_TIMEOUT1";
    public static final String CFG_DATA_TIMEOUT2 = "com.garremex.m2locker.CFG_DATA_TIMEOUT2";
    public static final String CFG_DATA_AUTOCLOSE = "com.garremex.m2locker.CFG_DATA_AUTOCLOSE";
    public static final String CFG_DATA_AUTOOPEN = "com.garremex.m2locker.CFG_DATA_AUTOOPEN";
    public static final String LAST_DEVICE = "com.garremex.m2locker.LAST_DEVICE";

    /**
     * These two keys pair with the values above in the same way. A reader using a different string
     * would find nothing stored.
     */
    public static final String CURRENT_INDEX = "com.garremex.m2locker.CURRENT_INDEX";
    public static final String MAX_INDEX = "com.garremex.m2locker.MAX_INDEX";
}
