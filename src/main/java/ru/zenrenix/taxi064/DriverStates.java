/*
 * Which driver states are available; the server sends the ordinal 0 to 3.
 */
package ru.zenrenix.taxi064;

// Какие состояния водителя доступны (сервер: 0-3 в порядке объявления)
enum DriverStates {
    None,
    AtPlace,
    InCar,
    All
}
