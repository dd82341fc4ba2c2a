// Stands in for the unserved BLE library com.example.blelibrary: turns a request interface into frames.
package com.example.blelibrary.client;

import com.example.blelibrary.client.annotation.BleService;
import com.example.blelibrary.client.annotation.OpCode;
import com.example.blelibrary.client.annotation.Payload;
import com.example.blelibrary.client.annotation.RawData;
import com.example.blelibrary.client.annotation.Timeout;
import com.example.blelibrary.client.annotation.WithResponse;
import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Makes a java.lang.reflect.Proxy of a {@link BleService} interface. Each call becomes one frame
 * on the client: the @OpCode argument is the op code, the @RawData bytes or the @Payload argument
 * written as JSON is the body (none gives an empty body), and the @Timeout argument the wait in
 * milliseconds (5000 without it). A @WithResponse method returns the client's request, whose type
 * argument (a Response of some T) says how the reply is read; any other method sends the frame
 * and returns nothing.
 */
public class BleInterfaceProxy {
    private static final int DEFAULT_TIMEOUT_MS = 5000;

    private final BleClient client;
    private final Gson gson = new Gson();

    public BleInterfaceProxy(BleClient client) {
        this.client = client;
    }

    @SuppressWarnings("unchecked")
    public <T> T getInterface(Class<T> service) {
        if (!service.isAnnotationPresent(BleService.class)) {
            throw new IllegalArgumentException(service.getName() + " is not a @BleService interface.");
        }
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            return call(method, args);
        });
    }

    private Object call(Method method, Object[] args) {
        int opCode = 0;
        int timeoutMs = DEFAULT_TIMEOUT_MS;
        boolean raw = false;
        byte[] body = new byte[0];
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof OpCode) {
                    opCode = (Integer) args[i];
                } else if (annotation instanceof Timeout) {
                    timeoutMs = (Integer) args[i];
                } else if (annotation instanceof RawData) {
                    raw = true;
                    body = (byte[]) args[i];
                } else if (annotation instanceof Payload) {
                    body = gson.toJson(args[i]).getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        if (method.isAnnotationPresent(WithResponse.class)) {
            Type responseType = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
            return client.request(opCode, raw, body, timeoutMs, responseType);
        }
        client.send(opCode, raw, body);
        return null;
    }
}
