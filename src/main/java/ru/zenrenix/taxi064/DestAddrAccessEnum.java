/*
 * When the destination address is shown; the server sends the ordinal, so declaration order
 * matters.
 */
package ru.zenrenix.taxi064;

// Значения приходят от сервера числом 0-5 в порядке объявления
enum DestAddrAccessEnum {

    Always,
    FreeOrdersParking,
    AfterAtPlace,
    AfterInCar,
    Never,
    AfterAccepted

}
