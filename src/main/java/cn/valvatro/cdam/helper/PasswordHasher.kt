/*
 * Turns a password and salt into the string sent when a password is set and the string sent at
 * login. Both paths start from the password's SHA-512 string and a cut of the salt's MD5 string.
 * Setting hashes their concatenation with SHA-256, while login AES-encrypts the SHA-512 string
 * with the cut as key.
 */
package cn.valvatro.cdam.helper

import cn.valvatro.cdam.util.EncryptUtils
import com.orhanobut.logger.Logger

/**
 * 处理之前设置和登陆时的密码加密
 */
object PasswordHasher {

    /**
     * 设置密码时的加密
     */
    fun hashWhenSet(password: String, salt: String): String? {
        Logger.d("salt->${salt}")
        // Keeps the first 24 characters here, whereas login keeps the last 16.
        val saltMD5Sub: CharSequence? = EncryptUtils.encryptMD5ToString(salt)?.subSequence(0, 24).apply {
            Logger.d("saltMD5Sub->${this}")
        }
        EncryptUtils.encryptSHA512ToString(password.toByteArray())?.let { passwordSha512 ->
            EncryptUtils.encryptSHA256ToString(passwordSha512 + saltMD5Sub)?.let {
                return it
            }
        }
        return null
    }

    /**
     * 登录时的加密
     */
    fun hashWhenLogin(password: String, salt: String): String? {
        Logger.d("salt->${salt}")

        //截取salt的md5后16位
        EncryptUtils.encryptMD5ToString(salt)?.let { saltMD5 ->
            saltMD5.substring(saltMD5.length - 16).apply {
                Logger.d("saltMD5Sub->${this}")
            }.let { saltMD5Sub ->
                //密码SHA512hash后的字符串hashSHA512，进行AES加密后输出
                EncryptUtils.encryptSHA512ToString(password.toByteArray())?.let { passwordSha512 ->
                    return EncryptUtils.aesEncode(passwordSha512, saltMD5Sub)!!
                }
            }
        }
        return null
    }
}
