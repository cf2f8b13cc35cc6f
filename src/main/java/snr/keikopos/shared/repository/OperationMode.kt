/*
 * Parsed by exact, case-sensitive name from the command line.
 */
package snr.keikopos.shared.repository

enum class OperationMode { STAND_ALONE, ONLINE }
