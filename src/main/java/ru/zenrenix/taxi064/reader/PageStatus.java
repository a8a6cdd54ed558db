/*
 * Names the card payment screen stages, with None as an extra value.
 */
package ru.zenrenix.taxi064.reader;

enum PageStatus {
    WaitCardReader,
    WaitCard,
    ConfirmCard,
    Sign,
    Bill, Final, None
}
