package com.al.common.kyro;

import org.objenesis.strategy.StdInstantiatorStrategy;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

/**
 * Stand-in for com.al.common.kyro.KyroSerializer (the maker's, not served by any registry):
 * hands on to Kryo, one instance a thread, since a Kryo instance is not thread-safe.
 */
public class KyroSerializer {

	private static ThreadLocal<Kryo> kryos = new ThreadLocal<Kryo>() {
		@Override
		protected Kryo initialValue() {
			Kryo kryo = new Kryo();
			kryo.setRegistrationRequired(false);
			kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
			return kryo;
		}
	};

	public static byte[] getByteFromObject(Object object) {
		Output output = new Output(1024, -1);
		kryos.get().writeClassAndObject(output, object);
		return output.toBytes();
	}

	public static Object getObjectFromByte(byte[] bytes) {
		return kryos.get().readClassAndObject(new Input(bytes));
	}
}
