package ru.torteza.provider;

/**
 * Тип поставщика услуги: по нему {@link ru.torteza.module.input.InputModuleFactory} выбирает модуль
 * ввода данных платежа.
 */
public enum ProviderType {
	/**
	 * If stored as text, as XmlBinder stores enums by name, a renamed constant no longer reads
	 * back.
	 */
	UniversalProvider,
	AdminProvider,
	Mobile,
	MobileFiscal,
	AdvancedProvider,
	ChCopyProvider,
	PaymentStatusProvider,
	AdvPaymentStatusProvider,
	PromoProvider,
	SearchService,
	SiteProvider,
	CoinHopperProvider,
	ExitInputModule,
	RunExternal,
	CardBalance,
	CardReport,
	CashToCard,
	CardTransferProvider,
	CashToNoCard,
	Keeper,
	ECardsProvider,
	NtsCoffeeProvider,
	NtsCoffeeBonusProvider,
	NtsSnackProvider,
	EmptyInputModule,
	LastPaymentRepeatProvider,
	DynamicForm
}
