/*
 * When the client phone is shown; the server sends the ordinal, so declaration order matters.
 */
package ru.zenrenix.taxi064;

// Значения приходят от сервера числом 0-6 в порядке объявления
enum PhoneAccessEnum {

    Always,
    FreeOrdersParking,
    AfterAtPlace,
    AfterInCar,
    Never,
    AfterAccepted,
    // Показывать после отметки "Клиент не вышел"
    AfterClientAbsent

}
