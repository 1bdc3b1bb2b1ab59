package com.learn.teochew.core.audio

import com.learn.teochew.core.security.SecureResources

object EncryptedAudioValidator {
    /**
     * Throws unless the bytes decrypt, i.e. have the header and an intact GCM tag.
     */
    fun validate(bytes: ByteArray) {
        SecureResources.decrypt(bytes)
    }
}
