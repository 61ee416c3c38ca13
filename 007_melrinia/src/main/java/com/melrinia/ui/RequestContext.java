package com.melrinia.ui;

/**
 * Контекст выполнения запроса.
 * Хранит для текущего потока сессию и контекст.
 */
public class RequestContext implements AutoCloseable
{
    // Признак наличия классов Tomcat в classpath.
    //
    private static final boolean tomcatPresent = detectTomcat();

    /**
     * Both fields hold per-thread state, because each thread gets its own RequestContext from
     * current.
     */
    private ThesaurusManager session;

    private ContextHandle context;

    private static ThreadLocal current;

    static
    {
        current = new ContextThreadLocal();
    }

    /**
     * Заполняет сессию и контекст текущего потока.
     *
     * @return контекст, который следует закрыть вызовом {@link #close()}
     */
    public static AutoCloseable open()
    {
        // Opening again on the same thread overwrites the session and context without resetting
        // the old session.
        RequestContext ctx = currentInstance();
        ctx.session = ThesaurusManager.createInstance();
        ctx.context = ContextHandle.createInstance();
        return ctx;
    }

    /**
     * Возвращает сессию для текущего потока.
     *
     * @return сессия текущего потока
     */
    public static ThesaurusManager getSession()
    {
        return currentInstance().session;
    }

    public static ContextHandle getContext()
    {
        return currentInstance().context;
    }

    /**
     * Проверяет, что для текущего потока заданы сессия и контекст.
     * <br/>
     * <b>Внимание:</b> метод всегда вернет {@code false}, если классы Tomcat недоступны.
     *
     * @return признак успешной инициализации сессии и контекста
     */
    public static boolean isActive()
    {
        // Without the Tomcat class this returns false, so close() does nothing and the
        // thread-local is never cleared.
        if (tomcatPresent)
        {
            RequestContext ctx = currentInstance();
            return ctx.context != null && ctx.session != null;
        }
        return false;
    }

    public void close() throws Exception
    {
        if(isActive())
        {
            RequestContext ctx = currentInstance();
            // The session is reset and the thread-local is removed, so a pooled thread starts its
            // next request with a fresh instance.
            ctx.session.reset();
            ctx.session = null;
            ctx.context = null;
            current.remove();
        }
    }

    /**
     * Возвращает текущий экземпляр контекста.
     *
     * @return контекст для текущего потока.
     */
    private static RequestContext currentInstance()
    {
        return (RequestContext) current.get();
    }

    private static boolean detectTomcat()
    {
        try
        {
            Class.forName("com.melrinia.catalina.TomcatLifecycleListener");
            return true;
        } catch (ClassNotFoundException e)
        {
            return false;
        }
    }
}
