/*
 * Lets kotlinx.serialization read and write File fields as plain strings: serialize takes the path
 * as given, and deserialize wraps the decoded string in a File without resolving it.
 */
package dev.zenvilix.ploader.config

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A File is written and read as its path string.
 */
object FileSerializer : KSerializer<File> {

    override val descriptor = PrimitiveSerialDescriptor("java.io.File", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: File) = encoder.encodeString(value.path)

    override fun deserialize(decoder: Decoder): File = File(decoder.decodeString())
}
