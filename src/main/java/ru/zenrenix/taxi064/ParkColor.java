package ru.zenrenix.taxi064;

// Цвет кнопки стоянки
public enum ParkColor {
    // Заказов нет
    NoOrders,
    // Есть заказы и машины
    HasOrdersAndCars,
    // Есть заказы, машин нет
    HasOrdersNoCars
}
