/*
 * Holds app-wide settings and string constants in one singleton: a few mutable flags read and set
 * at runtime, the server address pieces and update page paths, numeric stream identifiers, event
 * names, error keys and three public key strings. The mutable members are set when the object is
 * first initialized, while const members are inlined into callers at compile time and never
 * trigger that initialization.
 */
package com.dravibex.iwop

object CommonDefine {

    var IS_DEBUG = false
    /**
     * Read from the application context when the object initializes, which happens on the first
     * access to any non-const member, so ApplicationIWOP.getContext() must already return a usable
     * context by then.
     */
    var APP_NAME = ApplicationIWOP.getContext().getString(R.string.app_name)
    /**
     * Copies APP_NAME once during initialization, so assigning APP_NAME later leaves TAG at the
     * old value unless TAG is reassigned too.
     */
    var TAG = APP_NAME

    // 最后一级版本号，可以根据最后一级版本号区分
    var MINOR_VERSION_LEVEL = 0

    var IS_IGNORE_MARKET = false

    /**
     * The same address as BASE_URL without the trailing slash; URL_PREFIX + DOMAIN gives exactly
     * this value.
     */
    const val BASE_PAGE_URL = "https://portal.example"
    const val BASE_URL = "https://portal.example/"
    const val APP_ID_TEST = "app-itask-offline2"
    const val DOMAIN = "portal.example"
    const val IS_CLEAR_TEMP = true

    const val URL_PREFIX = "https://"

    // 定义原生检测更新的地址列表
    const val UPDATE_PATH_IWOP = "/public/app/iwop/index.html"
    const val UPDATE_PATH_CCCC = "/public/app/iwopcccc/index.html"

    /**
     * Plain Int identifiers 1, 2 and 3; nothing in the type keeps them apart, so any change must
     * leave the three values distinct.
     */
    const val MAIN_HIGH_STREAM: Int = 1
    const val SUB_STANDARD_STREAM : Int = 2
    const val SUB_STREAM: Int = 3

    /**
     * These first entries hold readable English messages, unlike most of the ERR_MSG_ keys further
     * down, whose value is the same text as the constant's name.
     */
    const val ERR_JSON_FORMAT_FAIL = "JSON format exception!"
    const val ERR_FILE_NOT_EXISTS = "file not exists!"
    const val ERR_IO_EXCEPTION = "IO exception!"
    const val ERR_SESSION_NOT_AUTHENTICATED = "session not authenticated"
    const val ERR_JAVA_RUNTIME_EXCEPTION = "java has caused a exception"
    const val ERR_COMMAND_INVOKE = "ERR_COMMAND_INVOKE"
    const val ERR_COMMAND_CANCEL = "ERR_COMMAND_CANCEL"
    const val ERR_UPLOAD_FAILED = "upload error:"
    const val ERR_TASK_HAS_DONE = "task has already done"


    // 事件通知
    const val EVENT_ON_NETWORK_STATE_CHANGE = "onNetworkStatusChange"
    const val EVENT_ON_PAGE_PAUSE = "onPagePause"
    const val EVENT_ON_PAGE_RESUME = "onPageResume"
    const val EVENT_ON_TITLE_DOUBLE_CLICK = "onTitleDoubleClick"

    // 手机系统API返回内容返回提示说明
    const val ERR_MSG_REQUEST = "ERR_MSG_REQUEST"
    const val ERR_MSG_UNBUNDLEFILE_UNZIP = "ERR_MSG_UNBUNDLEFILE_UNZIP"
    const val ERR_MSG_UNBUNDLEFILE_OPEN = "ERR_MSG_UNBUNDLEFILE_OPEN"
    const val ERR_MSG_REMOVEBUNDLE_NOBUNDLE = "ERR_MSG_REMOVEBUNDLE_NOBUNDLE"
    const val ERR_MSG_REMOVEBUNDLE_REMOVE = "ERR_MSG_REMOVEBUNDLE_REMOVE"
    const val ERR_MSG_FILEPATH_NOFILEPATH = "ERR_MSG_FILEPATH_NOFILEPATH"
    const val ERR_MSG_FILEPATH_NOFOUND = "ERR_MSG_FILEPATH_NOFOUND"
    const val ERR_MSG_FILEPATH_NOTEMPORSAVED = "ERR_MSG_FILEPATH_NOTEMPORSAVED"
    const val ERR_MSG_REMOVESAVEFILE_NOSAVEDFILE = "ERR_MSG_REMOVESAVEFILE_NOSAVEDFILE"
    const val ERR_MSG_REMOVESAVEFILE_REMOVE = "ERR_MSG_REMOVESAVEFILE_REMOVE"
    const val ERR_MSG_SAVEFILE_NOTEMP = "ERR_MSG_SAVEFILE_NOTEMP"
    const val ERR_MSG_SAVEFILE_MOVE = "ERR_MSG_SAVEFILE_MOVE"
    const val ERR_MSG_SAVE_ALBUM = "ERR_MSG_SAVE_ALBUM"
    const val ERR_MSG_OPENDOCUMENT_FILEEXTEISON = "ERR_MSG_OPENDOCUMENT_FILEEXTEISON"
    const val ERR_MSG_OPENDOCUMENT_LINK = "ERR_MSG_OPENDOCUMENT_LINK"
    const val ERR_MSG_REQUEST_METHOD = "ERR_MSG_REQUEST_METHOD"
    const val ERR_MSG_CLEARSTORAGE = "ERR_MSG_CLEARSTORAGE"
    const val ERR_MSG_REMOVESTORAGE = "ERR_MSG_REMOVESTORAGE"
    const val ERR_MSG_SETSTORAGE = "ERR_MSG_SETSTORAGE"
    const val ERR_MSG_DOWNLOAD = "ERR_MSG_DOWNLOAD"
    const val ERR_MSG_DOWNLOAD_ACCESSES = "ERR_MSG_DOWNLOAD_ACCESSES"
    const val ERR_MSG_UPLOAD = "ERR_MSG_UPLOAD"
    const val ERR_MSG_GETIMAGE = "ERR_MSG_GETIMAGE"
    const val ERR_MSG_UPLOAD_SIGNATURE = "ERR_MSG_UPLOAD_SIGNATURE"
    const val ERR_MSG_NETWORK_ERROR = "ERR_MSG_NETWORK_ERROR"
    const val ERR_MSG_HTTP_CONCURRENCY = "ERR_MSG_HTTP_CONCURRENCY"
    const val ERR_SYSTEM_ERROR = "ERR_SYSTEM_ERROR"
    const val ERR_MSG_BLE_NOT_AVAILABLE = "ERR_MSG_BLE_NOT_AVAILABLE"
    const val ERR_MSG_BLE_CONNECTION_FAIL = "ERR_MSG_BLE_CONNECTION_FAIL"
    const val ERR_MSG_BLE_NO_CONNECTION = "ERR_MSG_BLE_NO_CONNECTION"
    const val ERR_MSG_BLE_NO_DEVICE = "ERR_MSG_BLE_NO_DEVICE"
    const val ERR_MSG_BLE_SYSTEM_ERROR = "ERR_MSG_BLE_SYSTEM_ERROR"
    const val ERR_MSG_BLE_SYSTEM_NOT_SUPPORT = "ERR_MSG_BLE_SYSTEM_NOT_SUPPORT"
    const val ERR_MSG_BLE_NO_SERVICE = "ERR_MSG_BLE_NO_SERVICE"
    const val ERR_MSG_BLE_NOT_INIT = "ERR_MSG_BLE_NOT_INIT"
    const val ERR_MSG_BLE_NO_CHARACTERISTIC = "ERR_MSG_BLE_NO_CHARACTERISTIC"
    const val ERR_MSG_BLE_PROPERTY_NOT_SUPPORT = "ERR_MSG_BLE_PROPERTY_NOT_SUPPORT"
    const val ERR_MSG_BLE_OPERATE_TIME_OUT = "ERR_MSG_BLE_OPERATE_TIME_OUT"
    const val ERR_MSG_BLE_INVALID_DATA = "ERR_MSG_BLE_INVALID_DATA"

    // 手机本地上传附件
    const val ERR_MSG_ADDUPLOADTASK = "ERR_MSG_ADDUPLOADTASK"
    const val ERR_MSG_ADDUPLOADTASK_COPY = "ERR_MSG_ADDUPLOADTASK_COPY"
    const val ERR_MSG_ADDUPLOADTASK_MOVE = "ERR_MSG_ADDUPLOADTASK_MOVE"
    const val ERR_MSG_ADDUPLOADTASK_UPDATE = "ERR_MSG_ADDUPLOADTASK_UPDATE"
    const val ERR_MSG_CLEARUPLOADTASK = "ERR_MSG_CLEARUPLOADTASK"
    const val ERR_MSG_REMOVEUPLOADTASK = "ERR_MSG_REMOVEUPLOADTASK"
    const val ERR_MSG_STOPUPLOADTASK_NOTFOUND = "ERR_MSG_STOPUPLOADTASK_NOTFOUND"


    // public key
    const val RSA_PUBLIC_KEY = """-----BEGIN PUBLIC KEY-----
MIIBCgKCAQEAgvjkp9AYcN5lhiKwkHJs6dZrjrm2Eh4dNaXrLdNtwzE83jdns6Gk
XeNHaQYKf+oNsfQ9iTlt7uj+e1E/liLKc1gKcvZKmXQDUiLZeya58NOmbNiM85Zm
0dpaDutWd2nzCaPxvzwicTY6fNXu2i+4lBWRwbDJjcRCjA3L8FdQYLKsQon8fen+
QJ8Bl68mhwg7wpgp24prknJug6Qf210I/nqa6+U+n5H1OVdaWwIOCHrshd8yv1VQ
DyHDNMzeIq/EyIbkoE+iwoaMuI3E2B0cKjny5P4cg/pDDb9WbyIOx0QpRKafzuz+
AmuQQg35PhZ7v726GdPCDyQ9Kb+18nYAbQIDAQAB
-----END PUBLIC KEY-----"""

    /**
     * Unlike RSA_PUBLIC_KEY, which keeps PEM header and footer lines and line breaks inside a raw
     * string, this key and RSA_PUBLIC_KEY3 are bare base64 text on one logical line, so the forms
     * can't be swapped without changing how the key is read.
     */
    const val RSA_PUBLIC_KEY2 = "" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAujc6tF4pjoNbqLZz8" +
            "+UQQdT0w0SsuzMH5SPa13lsIZQOgMUVYONR1u4TeEBKbyQg36o9WOUznf18S5/" +
            "+WDVLAjzVbIa15bx1N57dKnBYbzdbGZox6SPxokLFkx/NtBeAN07st79R8crZP" +
            "Mo69jIBGpcLxJzmQQvHJzlZS7TXE5eGKDQcLC7cFxzaUHDsDfmynDWKJHE7y1Z" +
            "dogR4rxdETCRQaNmVfj4p77J6ZJwPjMbbukctg9HkTxjICYFnscFnv6CG/82dv" +
            "vu7OGMY3EM9WH/suN7k+PtcCMdsFxE4SHSIny8qt/JFXhBRaMdlC8Wx1PLe9p4" +
            "X05cfYKC3XqNCVQIDAQAB" +
            ""

    /**
     * A raw string written on a single line, so it holds no line breaks or PEM markers, the same
     * form as RSA_PUBLIC_KEY2.
     */
    const val RSA_PUBLIC_KEY3 = """MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCyHd1LPl/dEfJM6da8+ve5zmrd3KwzUbF1Krs8H3jpeF4429+kwJuBjbJxtlwd/jKIR6wyrvV7/e68LDdDb2EsIHFapTYjsIi4eH9oewhtrMYL/uolOwIqoB7O2ufskJ9jJverPMcKPEJNzIuK/7BiLMtiJwaR76zKWH6G+TB2twIDAQAB"""
}
