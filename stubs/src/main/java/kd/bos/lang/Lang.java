// Stand-in for the host platform (kd.bos): languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
