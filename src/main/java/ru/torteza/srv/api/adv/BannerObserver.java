package ru.torteza.srv.api.adv;

public interface BannerObserver {
}
