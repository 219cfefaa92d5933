package ru.torteza.reference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import ru.torteza.reference.adv.Banner;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.adv.Movie;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.email.Auth;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.srv.api.refs.Bank;
import ru.torteza.srv.api.refs.CurrencyRate;
import ru.torteza.srv.api.refs.ProviderCurrencyRate;
import ru.torteza.srv.api.refs.ServiceOptions;
import ru.torteza.srv.api.refs.Weather;
import ru.torteza.statistic.CashAcceptorStatus;
import ru.torteza.system.util.PathUtils;

/**
 * Справочники терминала: дилер, точка и её настройки, меню с услугами, списки номеров, реклама,
 * пользователи и прочее. Каждый справочник хранится в своём XML-файле папки {@code references}
 * домашней папки (например {@code references/menu.xml}); новые справочники присылает сервер
 * (см. QueueAgent), они сразу сохраняются в файлы. Курсы валют записываются в
 * {@code currency/rates.properties}, откуда их читает CurrencyUtil.
 */
public class ReferenceManager {

	private static final Logger log = Logger.getLogger(ReferenceManager.class);

	/** папка справочников в домашней папке */
	public static final String DIR = "references";

	/**
	 * Created once by getInstance; all public methods synchronize on it, so each reference is read
	 * and replaced under one lock.
	 */
	private static ReferenceManager instance;

	private final File dir;

	/**
	 * Each field mirrors one file in dir; null means the file is missing or unreadable, except
	 * locked, which is then false.
	 */
	private long version;
	private Dealer dealer;
	private Point point;
	private PointOptions pointOptions;
	private Menu menu;
	private MenuItemState[] menuItemStates;
	private ServiceOptions serviceOptions;
	private PersonalNumber[] personalNumbers;
	private Banner[] banners;
	private Movie[] movies;
	private CheckAdv[] checkAdvs;
	private Auth auth;
	private UpdateOptions updateOptions;
	private PaymentSystem paymentSystem;
	private Bank bank;
	private String[] serverAddresses;
	private ServerUser[] serverUsers;
	private Promo[] promos;
	private Bonus[] bonuses;
	private CurrencyRate[] currencyRates;
	private ProviderCurrencyRate[] providerCurrencyRates;
	private Weather[] weather;
	private BINList binList;
	private List<FraudControlRule> fraudControlRules;
	private String contacts;
	private boolean locked;
	private CashAcceptorStatus cashAcceptorStatus;

	private ReferenceManager(File dir) {
		this.dir = dir;
	}

	/**
	 * @return справочники, при первом обращении прочитанные из папки {@code references}
	 * @throws ReferenceException если папку справочников нельзя создать
	 */
	public static synchronized ReferenceManager getInstance() throws ReferenceException {
		// The instance is published only after load finishes; if the folder can't be created
		// nothing is kept and the next call tries again.
		if (instance == null) {
			File dir = new File(PathUtils.getAppHome(), DIR);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new ReferenceException("Нет папки справочников " + dir.getAbsolutePath());
			}
			ReferenceManager rm = new ReferenceManager(dir);
			rm.load();
			instance = rm;
		}
		return instance;
	}

	/**
	 * Each reference is read on its own, so one missing or broken file leaves only that field null
	 * and does not stop the rest.
	 */
	private void load() {
		Long v = (Long) read("version", Long.class);
		version = v == null ? 0 : v;
		dealer = (Dealer) read("dealer", Dealer.class);
		point = (Point) read("point", Point.class);
		pointOptions = (PointOptions) read("point-options", PointOptions.class);
		menu = (Menu) read("menu", Menu.class);
		menuItemStates = (MenuItemState[]) read("menu-item-states", MenuItemState[].class);
		serviceOptions = (ServiceOptions) read("service-options", ServiceOptions.class);
		personalNumbers = (PersonalNumber[]) read("personal-numbers", PersonalNumber[].class);
		banners = (Banner[]) read("banners", Banner[].class);
		movies = (Movie[]) read("movies", Movie[].class);
		checkAdvs = (CheckAdv[]) read("check-advs", CheckAdv[].class);
		auth = (Auth) read("auth", Auth.class);
		updateOptions = (UpdateOptions) read("update-options", UpdateOptions.class);
		paymentSystem = (PaymentSystem) read("payment-system", PaymentSystem.class);
		bank = (Bank) read("bank", Bank.class);
		serverAddresses = (String[]) read("server-addresses", String[].class);
		serverUsers = (ServerUser[]) read("server-users", ServerUser[].class);
		promos = (Promo[]) read("promos", Promo[].class);
		bonuses = (Bonus[]) read("bonuses", Bonus[].class);
		currencyRates = (CurrencyRate[]) read("currency-rates", CurrencyRate[].class);
		providerCurrencyRates = (ProviderCurrencyRate[]) read("provider-currency-rates", ProviderCurrencyRate[].class);
		weather = (Weather[]) read("weather", Weather[].class);
		binList = (BINList) read("bin-list", BINList.class);
		FraudControlRule[] rules = (FraudControlRule[]) read("fraud-control-rules", FraudControlRule[].class);
		// Arrays.asList gives a fixed-size list backed by the array: set works, add and remove
		// throw UnsupportedOperationException.
		fraudControlRules = rules == null ? null : Arrays.asList(rules);
		contacts = (String) read("contacts", String.class);
		Boolean l = (Boolean) read("locked", Boolean.class);
		locked = l != null && l;
		// This status is kept with Java serialization in cash-acceptor-status.ser, not as XML.
		cashAcceptorStatus = (CashAcceptorStatus) readObject("cash-acceptor-status");
		log.info("Справочники загружены из " + dir + ", версия " + version);
	}

	/** Читает справочник из файла {@code <name>.xml}; null, если файла нет или он испорчен */
	private Object read(String name, Type type) {
		// The name maps directly to the file, e.g. point-options gives point-options.xml in dir.
		File f = new File(dir, name + ".xml");
		if (!f.isFile()) {
			return null;
		}
		try {
			Document doc = new SAXReader().read(f);
			return XmlBinder.read(doc.getRootElement(), type);
		} catch (Exception ex) {
			// Any failure, parse or binding, is logged and treated like a missing file so startup
			// continues.
			log.error("Ошибка чтения справочника " + f, ex);
			return null;
		}
	}

	/** Сохраняет справочник; ошибка сохранения пишется в журнал, в памяти остаётся новое значение */
	private void save(String name, Object value) {
		// The setter has already changed memory, so after a failed save the file lags behind; a
		// restart then loads the old value.
		try {
			write(name, value);
		} catch (ReferenceException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/** Записывает справочник в файл {@code <name>.xml} (через временный файл); null удаляет файл */
	private void write(String name, Object value) throws ReferenceException {
		File f = new File(dir, name + ".xml");
		if (value == null) {
			// Deleting the file makes the next load see null, matching the value in memory.
			if (f.exists() && !f.delete()) {
				throw new ReferenceException("Не удалось удалить " + f);
			}
			return;
		}
		Document doc = DocumentHelper.createDocument();
		XmlBinder.write(doc.addElement(name), value);
		// New content goes to name.xml.tmp and replaces the old file only after it is fully
		// written and closed; a failed write leaves the old file in place.
		File tmp = new File(dir, name + ".xml.tmp");
		try {
			try (OutputStream os = new FileOutputStream(tmp)) {
				OutputFormat format = OutputFormat.createPrettyPrint();
				// the line breaks of a text kept in an element stay as they are
				format.setTrimText(false);
				XMLWriter w = new XMLWriter(os, format);
				w.write(doc);
				w.flush();
			}
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			throw new ReferenceException("Ошибка сохранения справочника " + f, ex);
		}
	}

	private Object readObject(String name) {
		File f = new File(dir, name + ".ser");
		if (!f.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(f.toPath()))) {
			return in.readObject();
		} catch (Exception ex) {
			log.error("Ошибка чтения " + f, ex);
			return null;
		}
	}

	/**
	 * Null or non-serializable values delete the file, so the next load reads null; the delete
	 * result is not checked.
	 */
	private void saveObject(String name, Object value) {
		File f = new File(dir, name + ".ser");
		if (!(value instanceof Serializable)) {
			f.delete();
			return;
		}
		// Written in place without a temporary file; an IO error is logged, and a partial file
		// then reads back as null.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(value);
		} catch (IOException ex) {
			log.error("Ошибка сохранения " + f, ex);
		}
	}

	/** Заменяет в меню кнопки с теми же номерами, что у присланных */
	private static int replaceItems(ServiceType[] types, Map<Integer, MenuItem> changed) {
		// Walks nested service types depth first and returns the number of replaced buttons. It
		// writes into the arrays from getMenuItems, so the menu changes only if those are the
		// arrays the types hold.
		int n = 0;
		if (types == null) {
			return n;
		}
		for (ServiceType st : types) {
			MenuItem[] items = st.getMenuItems();
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					MenuItem mi = changed.get(items[i].getIdMenuItem());
					if (mi != null) {
						items[i] = mi;
						n++;
					}
				}
			}
			// A button id that occurs in several groups is replaced and counted in each, e.g. one
			// changed button in two groups gives 2.
			n += replaceItems(st.getTypes(), changed);
		}
		return n;
	}

	/** Записывает курсы в файл курсов {@code currency/rates.properties} */
	private void saveRates() {
		// Keys are the currency code for common rates and code.provider for provider rates, e.g.
		// rate 92.5 of USD for provider 15 is stored as USD.15=92.5.
		Properties p = new Properties();
		if (currencyRates != null) {
			for (CurrencyRate r : currencyRates) {
				p.setProperty(r.getCurrency(), Double.toString(r.getRate()));
			}
		}
		if (providerCurrencyRates != null) {
			for (ProviderCurrencyRate r : providerCurrencyRates) {
				p.setProperty(r.getCurrency() + "." + r.getIdProvider(), Double.toString(r.getRate()));
			}
		}
		// The whole file is rebuilt from both arrays, so either setter must call this after
		// updating its own field.
		File f = new File(PathUtils.getAppHome(), "currency/rates.properties");
		// The mkdirs result is not checked; if the folder is still missing, opening the file fails
		// and is logged.
		f.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(f)) {
			p.store(os, "Курсы валют из справочников");
		} catch (IOException ex) {
			log.error("Ошибка сохранения курсов " + f, ex);
		}
	}

	public synchronized long getVersion() {
		return version;
	}

	public synchronized void setVersion(long version) {
		this.version = version;
		save("version", version);
	}

	public synchronized Dealer getDealer() {
		return dealer;
	}

	public synchronized void setDealer(Dealer dealer) {
		this.dealer = dealer;
		save("dealer", dealer);
	}

	public synchronized Point getPoint() {
		return point;
	}

	public synchronized void setPoint(Point point) {
		this.point = point;
		save("point", point);
	}

	public synchronized PointOptions getPointOptions() {
		return pointOptions;
	}

	public synchronized void setPointOptions(PointOptions pointOptions) {
		this.pointOptions = pointOptions;
		save("point-options", pointOptions);
	}

	public synchronized Menu getMenu() {
		return menu;
	}

	public synchronized void setMenu(Menu menu) {
		this.menu = menu;
		save("menu", menu);
	}

	/** Заменяет в меню изменённые кнопки (по номеру кнопки) и сохраняет меню */
	public synchronized void updateChangedMenuItems(MenuItem[] changed) {
		// Without a loaded menu the changed buttons are dropped, not kept for a later menu.
		if (changed == null || menu == null) {
			return;
		}
		// If two changed buttons share an id, the later one in the array wins.
		Map<Integer, MenuItem> byId = new java.util.HashMap<Integer, MenuItem>();
		for (MenuItem mi : changed) {
			byId.put(mi.getIdMenuItem(), mi);
		}
		int n = replaceItems(menu.getTypes(), byId);
		log.info("Заменено кнопок меню: " + n);
		save("menu", menu);
	}

	public synchronized MenuItemState[] getMenuItemStates() {
		return menuItemStates;
	}

	public synchronized void setMenuItemStates(MenuItemState[] menuItemStates) {
		this.menuItemStates = menuItemStates;
		save("menu-item-states", menuItemStates);
	}

	public synchronized ServiceOptions getServiceOptions() {
		return serviceOptions;
	}

	public synchronized void setServiceOptions(ServiceOptions serviceOptions) {
		this.serviceOptions = serviceOptions;
		save("service-options", serviceOptions);
	}

	/** @return все номера белого и чёрного списков */
	public synchronized PersonalNumber[] getPersonalNumbers() {
		return personalNumbers;
	}

	/**
	 * @return номера списков, относящиеся к услуге, к её группе услуг или ко всем услугам (не
	 *         привязанные ни к услуге, ни к группе)
	 */
	public synchronized PersonalNumber[] getPersonalNumbers(Service service) {
		// With no service the full array itself is returned, not a filtered copy.
		if (personalNumbers == null || service == null) {
			return personalNumbers;
		}
		List<PersonalNumber> res = new java.util.ArrayList<PersonalNumber>();
		for (PersonalNumber pn : personalNumbers) {
			// A number is common only when it has neither a service (0) nor a group; a number
			// bound to a group matches every service of that group.
			boolean common = pn.getService() == 0 && pn.getServiceTypeId() == null;
			boolean byType = pn.getServiceTypeId() != null && pn.getServiceTypeId().equals(service.getServiceTypeId());
			if (pn.getService() == service.getId() || byType || common) {
				res.add(pn);
			}
		}
		return res.toArray(new PersonalNumber[0]);
	}

	public synchronized void setPersonalNumbers(PersonalNumber[] personalNumbers) {
		this.personalNumbers = personalNumbers;
		save("personal-numbers", personalNumbers);
	}

	public synchronized Banner[] getBanners() {
		return banners;
	}

	public synchronized void setBanners(Banner[] banners) {
		this.banners = banners;
		save("banners", banners);
	}

	public synchronized Movie[] getMovies() {
		return movies;
	}

	public synchronized void setMovies(Movie[] movies) {
		this.movies = movies;
		save("movies", movies);
	}

	public synchronized CheckAdv[] getCheckAdvs() {
		return checkAdvs;
	}

	public synchronized void setCheckAdvs(CheckAdv[] checkAdvs) {
		this.checkAdvs = checkAdvs;
		save("check-advs", checkAdvs);
	}

	public synchronized Auth getAuth() {
		return auth;
	}

	public synchronized void setAuth(Auth auth) {
		this.auth = auth;
		save("auth", auth);
	}

	public synchronized UpdateOptions getUpdateOptions() {
		return updateOptions;
	}

	public synchronized void setUpdateOptions(UpdateOptions updateOptions) {
		this.updateOptions = updateOptions;
		save("update-options", updateOptions);
	}

	public synchronized PaymentSystem getPaymentSystem() {
		return paymentSystem;
	}

	public synchronized void setPaymentSystem(PaymentSystem paymentSystem) {
		this.paymentSystem = paymentSystem;
		save("payment-system", paymentSystem);
	}

	public synchronized Bank getBank() {
		return bank;
	}

	public synchronized void setBank(Bank bank) {
		this.bank = bank;
		save("bank", bank);
	}

	public synchronized String[] getServerAddresses() {
		return serverAddresses;
	}

	public synchronized void setServerAddresses(String[] serverAddresses) {
		this.serverAddresses = serverAddresses;
		save("server-addresses", serverAddresses);
	}

	public synchronized ServerUser[] getServerUsers() {
		return serverUsers;
	}

	public synchronized void setServerUsers(ServerUser[] serverUsers) {
		this.serverUsers = serverUsers;
		save("server-users", serverUsers);
	}

	/** Акции сервера; пока сервер их не прислал - ни одной */
	public synchronized Promo[] getPromos() {
		// Never returns null; each call without promos gets a new empty array.
		return promos == null ? new Promo[0] : promos;
	}

	public synchronized void setPromos(Promo[] promos) {
		this.promos = promos;
		save("promos", promos);
	}

	public synchronized Bonus[] getBonuses() {
		return bonuses;
	}

	public synchronized void setBonuses(Bonus[] bonuses) {
		this.bonuses = bonuses;
		save("bonuses", bonuses);
	}

	public synchronized CurrencyRate[] getCurrencyRates() {
		return currencyRates;
	}

	public synchronized void setCurrencyRates(CurrencyRate[] currencyRates) {
		this.currencyRates = currencyRates;
		save("currency-rates", currencyRates);
		saveRates();
	}

	public synchronized ProviderCurrencyRate[] getProviderCurrencyRates() {
		return providerCurrencyRates;
	}

	public synchronized void setProviderCurrencyRates(ProviderCurrencyRate[] providerCurrencyRates) {
		this.providerCurrencyRates = providerCurrencyRates;
		save("provider-currency-rates", providerCurrencyRates);
		saveRates();
	}

	public synchronized Weather[] getWeather() {
		return weather;
	}

	public synchronized void setWeather(Weather[] weather) {
		this.weather = weather;
		save("weather", weather);
	}

	public synchronized BINList getBinList() {
		return binList;
	}

	public synchronized void setBinList(BINList binList) {
		this.binList = binList;
		save("bin-list", binList);
	}

	public synchronized List<FraudControlRule> getFraudControlRules() {
		return fraudControlRules;
	}

	public synchronized void setFraudControlRules(List<FraudControlRule> fraudControlRules) {
		this.fraudControlRules = fraudControlRules;
		// Saved as a list of item elements; load reads the same elements back as an array.
		save("fraud-control-rules", fraudControlRules);
	}

	/** @return контакты поддержки для экрана меню */
	public synchronized String getContacts() {
		return contacts;
	}

	/** @return заблокирован ли терминал сервером (сохраняется между запусками) */
	public synchronized boolean isLocked() {
		return locked;
	}

	public synchronized void updateLockedStatus(boolean locked) {
		// Saved only on a change, so calling with the current value never touches the file.
		if (this.locked != locked) {
			this.locked = locked;
			save("locked", locked);
		}
	}

	/** @return последнее отправленное на сервер состояние купюроприёмника */
	public synchronized CashAcceptorStatus getCashAcceptorStatus() {
		return cashAcceptorStatus;
	}

	public synchronized void setCashAcceptorStatus(CashAcceptorStatus cashAcceptorStatus) {
		this.cashAcceptorStatus = cashAcceptorStatus;
		saveObject("cash-acceptor-status", cashAcceptorStatus);
	}
}
